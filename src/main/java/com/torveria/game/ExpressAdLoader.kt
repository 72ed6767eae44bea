/*
 * Requests one native express ad for a slot and relays its lifecycle to an ExpressAdCallback.
 * loadAd converts the slot width to dp, builds an AdSlot and passes the result to
 * ExpressAdLoadListener, which receives this loader and the callback. bindAdCallbacks maps the
 * ad's dislike and interaction events onto the same callback. toJsonArray turns the user data into
 * the name/value array that the slot carries.
 */
package com.torveria.game

import android.app.Activity
import android.support.annotation.Keep
import android.view.View

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

import org.json.JSONArray
import org.json.JSONObject

/**
 * @brief 信息流样式广告加载器
 * @param activity 广告展示所在的activity, 用于加载和dislike.
 */
class ExpressAdLoader (private val activity: Activity) {

    /**
     * Width goes through DimenUtils.pxToDp before use; height is not read by loadAd.
     */
    data class AdKey(val codeId:String, val width:Float, val height:Float)

    
    interface ExpressAdCallback {
        /**
         * 广告加载完毕
         */
        fun onAdLoaded()
        /**
         * 广告渲染完毕
         */
        fun onRenderSuccess(adView: View)
        /**
         * 广告渲染失败
         */
        fun onRenderFailed()
        /**
         * 广告展示
         */
        fun onAdShown()
        /**
         * 广告点击
         */
        fun onAdClicked()
    }

    /**
     * Created once per loader from the activity and reused by every loadAd call.
     */
    val adNative = TTAdSdk.getAdManager().createAdNative(activity)

    /**
     * 加载广告
     */
    fun loadAd(adKey: AdKey, userData:Map<String, String>,  listener: ExpressAdCallback) {

        // The accepted width is 10 dp less than the converted width, so a converted width of 360
        // gives 350, and a height of 0 is passed instead of adKey.height.
        val width = DimenUtils.pxToDp(adKey.width)
        // 创建广告加载请求
        val adSlot = AdSlot.Builder()
            .setCodeId(adKey.codeId)
            .setSupportDeepLink(true)
            .setAdCount(1) //广告加载数量
            .setUserData(toJsonArray(userData))
            .setExpressViewAcceptedSize(width - 10f, 0f )
            .setAdLoadType(TTAdLoadType.PRELOAD)
            .build()
        adNative.loadNativeExpressAd(adSlot, ExpressAdLoadListener(this, listener))
    }

    // 绑定广告回调到listener
    internal fun bindAdCallbacks(ad: TTNativeExpressAd, listener: ExpressAdCallback){
        ad.setDislikeCallback(activity, ExpressAdDislikeCallback(listener))

        ad.setExpressInteractionListener(object:TTNativeExpressAd.ExpressAdInteractionListener {
            @Keep
            override fun onAdClicked(view: View?, type: Int) {
                listener.onAdClicked()
            }

            @Keep
            override fun onAdShow(view: View?, type: Int) {
                listener.onAdShown()
            }

            @Keep
            override fun onRenderFail(view: View?, msg: String?, code: Int) {
                listener.onRenderFailed()
            }

            @Keep
            override fun onRenderSuccess(view: View?, adWidth: Float, adHeight: Float) {
                // A render success without a view is reported as a render failure, so
                // onRenderSuccess only ever receives a non-null view.
                view?.let {
                    listener.onRenderSuccess(it)
                } ?: run {
                    listener.onRenderFailed()
                }

            }

        })
    }

    companion object {
        /**
         * Each entry becomes an object with name set to the key and value set to the value, with a
         * null value written as an empty string; for example {a=1} gives
         * [{"name":"a","value":"1"}]. If building throws, the stack trace is printed and json is
         * returned at its initial value.
         */
        fun toJsonArray(map: Map<String, Any?>):String{
            var json:String = ""
            try {
                val jsonArray = JSONArray()
                for (key in map.keys){
                    val jsonObj = JSONObject()
                    jsonObj.put("name",key)
                    jsonObj.put("value",map[key] ?: "")
                    jsonArray.put(jsonObj)
                }
                json = jsonArray.toString()
            } catch (e:Exception){
                e.printStackTrace()
            }
            return json
        }

    }


}
