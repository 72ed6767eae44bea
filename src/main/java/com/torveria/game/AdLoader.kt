/*
 * Wraps ExpressAdLoader so that callers see only the render outcome, which is either a rendered
 * view or a failure, through either of two callback interfaces.
 */
package com.torveria.game

import android.app.Activity
import android.view.View
import com.bytedance.ug.sdk.luckycat.impl.ad.IBannerAdCallback

/**
 * Loads a screen ad for a rit through ExpressAdLoader, as wide as the activity's display.
 */
class AdLoader {
    fun loadAd(activity: Activity, rit: String, extra: Map<String, String>, callback: ScreenAdCallback) {
        // The ad is requested at the full display width in pixels, with 0 passed as its height.
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        ExpressAdLoader(activity).loadAd(ExpressAdLoader.AdKey(rit, width, 0f), extra, object : ExpressAdLoader.ExpressAdCallback {
            // Load, show and click events are dropped; only the render result reaches the caller.
            override fun onAdLoaded() {}
            override fun onRenderSuccess(adView: View) = callback.onAdLoaded(adView)
            override fun onRenderFailed() = callback.onAdFailed()
            override fun onAdShown() {}
            override fun onAdClicked() {}
        })
    }

    /**
     * Maps the screen callback onto the banner one, and every failure becomes code -1 with "render
     * failed".
     */
    fun loadAd(activity: Activity, rit: String, extra: Map<String, String>, callback: IBannerAdCallback) =
        loadAd(activity, rit, extra, object : ScreenAdCallback {
            override fun onAdLoaded(adView: View) = callback.onSuccess(adView)
            override fun onAdFailed() = callback.onFail(-1, "render failed")
        })
}
