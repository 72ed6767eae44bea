/*
 * Checks ExpressAdLoader and ScreenAdLoader, whose callbacks here arrive before loadAd returns, as
 * the immediate checks rely on. Each rendered view carries its AdSlot as tag, and slotOf reads it
 * to see the request that was made.
 */
package com.torveria.game

import android.view.View
import com.bytedance.applog.AppLog
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.ug.sdk.luckycat.impl.ad.IBannerAdCallback
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLoadingTest {
    /**
     * Property initializers run in order, so this setting is in place before the activity below
     * runs MainActivity's one-time setup.
     */
    init {
        // The start registers a screen ad loader for each rit its settings name.
        ConfigManager.getInstance().getSettings().put("screen_ad_rits", JSONArray().put("screen-rit"))
    }

    /**
     * setup() drives the activity through onCreate, which registers the loaders.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Events go in as strings and rendered ads as their views, in call order.
     */
    private val calls = mutableListOf<Any>()
    private val expressCallback = object : ExpressAdLoader.ExpressAdCallback {
        override fun onAdLoaded() { calls.add("loaded") }
        override fun onRenderSuccess(adView: View) { calls.add(adView) }
        override fun onRenderFailed() { calls.add("failed") }
        override fun onAdShown() { calls.add("shown") }
        override fun onAdClicked() { calls.add("clicked") }
    }
    private val screenCallback = object : ScreenAdCallback {
        override fun onAdLoaded(adView: View) { calls.add(adView) }
        override fun onAdFailed() { calls.add("failed") }
    }
    private val bannerCallback = object : IBannerAdCallback {
        override fun onSuccess(adView: View) { calls.add(adView) }
        override fun onFail(errorCode: Int, errorMsg: String) { calls.add("failed") }
    }

    private fun slotOf(view: Any) = (view as View).tag as AdSlot

    /**
     * userData is a JSON array of name/value objects, which this turns into a map.
     */
    private fun userData(slot: AdSlot): Map<String, String> =
        JSONArray(slot.userData).let { array -> (0 until array.length()).map { array.getJSONObject(it) }.associate { it.getString("name") to it.getString("value") } }

    @Test
    fun expressAdLoadsAndRenders() {
        ExpressAdLoader(activity).loadAd(ExpressAdLoader.AdKey("rit-1", 360f, 120f), mapOf("scene" to "task"), expressCallback)
        assertEquals("loaded", calls[0])
        val slot = slotOf(calls[1])
        // Pins the accepted size that the loader derives from a 360 by 120 key: 350 wide and 0
        // high.
        assertEquals(listOf("rit-1", "350.0 x 0.0"), listOf(slot.codeId, "${slot.expressViewAcceptedWidth} x ${slot.expressViewAcceptedHeight}"))
        // The extra map becomes the slot's user data.
        assertEquals("""[{"name":"scene","value":"task"}]""", slot.userData)
        (calls[1] as View).performClick()
        assertEquals("clicked", calls[2])
    }

    @Test
    fun screenAdLoadsForEachCallbackKind() {
        // Both callback kinds get a view whose slot has the requested rit.
        ScreenAdLoader.loadScreenAd(activity, "screen-rit", screenCallback)
        ScreenAdLoader.loadScreenAd(activity, "screen-rit", bannerCallback)
        assertEquals(2, calls.size)
        for (ad in calls) {
            assertEquals("screen-rit", slotOf(ad).codeId)
            // Each request carries the device id under media_did.
            assertEquals(AppLog.getDid(), userData(slotOf(ad))["media_did"])
        }
        // The two loads must carry different jf_req_id values.
        assertNotEquals(userData(slotOf(calls[0]))["jf_req_id"], userData(slotOf(calls[1]))["jf_req_id"])
    }

    @Test
    fun failuresAndDroppedRequests() {
        // An empty extra map gives an empty JSON array.
        assertEquals("[]", ExpressAdLoader.toJsonArray(emptyMap()))
        // An empty rit fails with no onAdLoaded before the failure.
        ExpressAdLoader(activity).loadAd(ExpressAdLoader.AdKey("", 360f, 0f), emptyMap(), expressCallback)
        assertEquals(listOf<Any>("failed"), calls)
        calls.clear()
        // An empty or unregistered rit drops the request, and no callback is called at all.
        ScreenAdLoader.loadScreenAd(activity, "", screenCallback)
        ScreenAdLoader.loadScreenAd(activity, "unregistered", bannerCallback)
        assertEquals(emptyList<Any>(), calls)
    }
}
