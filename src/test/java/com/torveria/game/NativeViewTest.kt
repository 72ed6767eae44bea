/*
 * Tests luckycatNativeView, which places an ad view over a page, on a MainActivity started by
 * Robolectric so that the page is in a real window. A show request gives a view_id, an action, an
 * ad_rit, corners and bounds. The ad view it creates is kept in page.renderedViews under its
 * view_id until a destroy request for that id removes it again. The view's tag holds the AdSlot it
 * was requested with, so the test can check the slot's width and user data.
 */
package com.torveria.game

import android.widget.FrameLayout
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XContextProviderFactory
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.sdk.openadsdk.AdSlot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeViewTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = activity.page!!

    private fun nativeView(params: String) = bridgeCall(page, "luckycatNativeView", params)

    /**
     * The status is nested in data.data of the result: 1 after a successful show and 4 after a
     * repeated one.
     */
    private fun status(result: JSONObject) = result.getJSONObject("data").getJSONObject("data").getInt("status")

    private val show = """{"view_id":"banner","action":"show","ad_rit":"rit-1","corners":8,
        "bounds":{"x":20,"y":30,"width":360,"height":120}}"""

    @Test
    fun showThenDestroyAnAdOverThePage() {
        val shown = nativeView(show)
        assertEquals(1, shown.getInt("code"))
        assertEquals(1, status(shown))
        val ad = page.renderedViews["banner"]!!
        // The ad is added directly to the page's view, which sits in the activity's window.
        assertSame(page.view, ad.parent)
        assertSame(activity.window.decorView, ad.rootView)
        val params = ad.layoutParams as FrameLayout.LayoutParams
        // x, y and width from the bounds become the left margin, top margin and width unchanged:
        // 20, 30 and 360.
        assertEquals(listOf(20, 30, 360), listOf(params.leftMargin, params.topMargin, params.width))
        val slot = ad.tag as AdSlot
        assertEquals(350f, slot.expressViewAcceptedWidth)
        // userData is a JSON array of two objects whose names are jf_req_id and media_did. Sorting
        // the names makes the check independent of their order.
        assertEquals(listOf("jf_req_id", "media_did"), (0..1).map { org.json.JSONArray(slot.userData).getJSONObject(it).getString("name") }.sorted())

        assertEquals(1, nativeView("""{"view_id":"banner","action":"destroy"}""").getInt("code"))
        // Destroy both detaches the view and drops it from renderedViews.
        assertNull(ad.parent)
        assertNull(page.renderedViews["banner"])
    }

    @Test
    fun repeatedShowAndUnknownDestroyFail() {
        nativeView(show)
        val again = nativeView(show)
        // Showing a view_id that is already shown fails with code 0 and status 4, and destroying
        // an id that was never shown also gives code 0.
        assertEquals(listOf(0, 4), listOf(again.getInt("code"), status(again)))
        assertEquals(0, nativeView("""{"view_id":"other","action":"destroy"}""").getInt("code"))
    }

    @Test
    fun absentDataFails() {
        // Each case leaves out one of view_id, action or ad_rit, or gives a width of 0, and all of
        // them fail with the same message.
        for (params in listOf(
            """{"action":"show","ad_rit":"r","bounds":{"width":10}}""",
            """{"view_id":"v","ad_rit":"r","bounds":{"width":10}}""",
            """{"view_id":"v","action":"show","bounds":{"width":10}}""",
            """{"view_id":"v","action":"show","ad_rit":"r","bounds":{"width":0}}""",
        )) {
            assertEquals("Absent necessary data.", nativeView(params).getString("msg"))
        }
        var msg: Any? = null
        // A factory with nothing registered gives the method no page. msg is read straight after
        // handle, so the failure must be reported synchronously.
        NativeViewMethod().apply { setProviderFactory(XContextProviderFactory()) }
            .handle(XReadableMap(JSONObject(show)), XBridgeMethod.Callback { msg = it["msg"] }, XBridgePlatformType.WEB)
        assertEquals("page not provided in host", msg)
    }
}
