/*
 * Starts an interstitial screen ad load through the loader that AdLoaderProvider returns for the
 * given rit. The two overloads differ only in the callback type. Each call tags the request with a
 * fresh random UUID and the AppLog device id.
 */
package com.torveria.game

import android.app.Activity
import android.text.TextUtils

import com.bytedance.applog.AppLog
import com.bytedance.ug.sdk.luckycat.impl.ad.IBannerAdCallback

import java.util.HashMap
import java.util.UUID

object ScreenAdLoader {
    private const val TAG = "ScreenAdLoader"

    /**
     * 获取展示的插屏广告
     * @param activity Activity
     * @param adRit rit
     * @param callback 广告请求监听
     */
    fun loadScreenAd(activity: Activity, adRit: String, callback: ScreenAdCallback) {
        // An empty rit returns after logging, and the callback is never invoked.
        if (TextUtils.isEmpty(adRit)) {
            Logger.e(TAG, "context == null or rit id empty")
            return
        }
        val adLoader = AdLoaderProvider.getLoader(adRit)
        val requestId = UUID.randomUUID().toString()
        val extraMap = HashMap<String, String>().apply {
            put("jf_req_id", requestId)
            put("media_did", AppLog.getDid())
        }
        // When no loader exists for the rit, the call also ends silently and leaves the callback
        // uncalled.
        if (adLoader != null) {
            adLoader.loadAd(activity, adRit, extraMap, callback)
        }
    }
    fun loadScreenAd(activity: Activity, adRit: String, callback: IBannerAdCallback) {
        if (TextUtils.isEmpty(adRit)) {
            Logger.e(TAG, "context == null or rit id empty")
            return
        }
        val adLoader = AdLoaderProvider.getLoader(adRit)
        val requestId = UUID.randomUUID().toString()
        val extraMap = HashMap<String, String>().apply {
            put("jf_req_id", requestId)
            put("media_did", AppLog.getDid())
        }
        if (adLoader != null) {
            adLoader.loadAd(activity, adRit, extraMap, callback)
        }
    }
}
