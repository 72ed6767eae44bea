/*
 * Receives the ad SDK's load result for one request and starts rendering, so the listener sees
 * onAdLoaded first and then the render outcome.
 */
package com.torveria.game

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

/**
 * Takes the first loaded ad, binds its callbacks to listener and renders it; a load error or no
 * ad reports onRenderFailed.
 */
class ExpressAdLoadListener(
    private val loader: ExpressAdLoader,
    private val listener: ExpressAdLoader.ExpressAdCallback,
) : TTAdNative.NativeExpressAdListener {
    override fun onError(code: Int, message: String) {
        Logger.e("ExpressAdLoadListener", "load failed: $code $message")
        listener.onRenderFailed()
    }

    override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
        // A null or empty list counts as a failed render, and any ads after the first are ignored.
        val ad = ads?.firstOrNull() ?: return listener.onRenderFailed()
        listener.onAdLoaded()
        // Callbacks are bound before render so that the render outcome has somewhere to go.
        loader.bindAdCallbacks(ad, listener)
        ad.render()
    }
}
