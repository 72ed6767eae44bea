/*
 * Reacts to a dislike choice on an express ad only by logging its position and value.
 */
package com.torveria.game

import com.bytedance.sdk.openadsdk.TTNativeExpressAd

/** The dislike callback of an ad loaded for listener; a dislike is only logged. */
class ExpressAdDislikeCallback(listener: ExpressAdLoader.ExpressAdCallback) : TTNativeExpressAd.DislikeInteractionCallback {
    override fun onSelected(position: Int, value: String?) {
        Logger.d("ExpressAdDislikeCallback", "dislike selected: $position $value")
    }
}
