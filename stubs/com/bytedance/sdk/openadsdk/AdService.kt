// Stand-in for the ad service SDK: no real ads. Loading gives one ad whose render() makes a plain
// grey View of the slot's accepted width and reports onRenderSuccess; an empty code id reports an
// error. The ad's view is tagged with its slot. A rendered ad reports its show when attached to a window and its clicks.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

object TTAdSdk {
    @JvmStatic
    fun getAdManager() = TTAdManager
}

object TTAdManager {
    fun createAdNative(context: Context) = TTAdNative(context)
}

enum class TTAdLoadType { PRELOAD, LOAD }

class TTAdNative(private val context: Context) {
    interface NativeExpressAdListener {
        fun onError(code: Int, message: String)

        fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?)
    }

    fun loadNativeExpressAd(slot: AdSlot, listener: NativeExpressAdListener) {
        if (slot.codeId.isEmpty()) {
            listener.onError(40006, "code id is empty")
        } else {
            // The listener is called before loadNativeExpressAd returns, unlike the real SDK,
            // which fetches ads over the network and calls back later.
            listener.onNativeExpressAdLoad(listOf(TTNativeExpressAd(context, slot)))
        }
    }
}

class AdSlot(
    val codeId: String,
    val supportDeepLink: Boolean,
    val adCount: Int,
    val userData: String,
    val expressViewAcceptedWidth: Float,
    val expressViewAcceptedHeight: Float,
    val adLoadType: TTAdLoadType,
) {
    class Builder {
        private var codeId = ""
        private var supportDeepLink = false
        private var adCount = 1
        private var userData = ""
        private var width = 0f
        private var height = 0f
        private var adLoadType = TTAdLoadType.LOAD

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        fun setSupportDeepLink(support: Boolean) = apply { supportDeepLink = support }
        fun setAdCount(count: Int) = apply { adCount = count }
        fun setUserData(data: String) = apply { userData = data }
        fun setExpressViewAcceptedSize(width: Float, height: Float) = apply { this.width = width; this.height = height }
        fun setAdLoadType(type: TTAdLoadType) = apply { adLoadType = type }
        fun build() = AdSlot(codeId, supportDeepLink, adCount, userData, width, height, adLoadType)
    }
}

class TTNativeExpressAd(private val context: Context, private val slot: AdSlot) {
    interface ExpressAdInteractionListener {
        fun onAdClicked(view: View?, type: Int)
        fun onAdShow(view: View?, type: Int)
        fun onRenderFail(view: View?, msg: String?, code: Int)
        fun onRenderSuccess(view: View?, adWidth: Float, adHeight: Float)
    }

    interface DislikeInteractionCallback {
        fun onSelected(position: Int, value: String?)
    }

    private var listener: ExpressAdInteractionListener? = null

    /** The stand-in shows no dislike dialog, so the callback is never called. */
    fun setDislikeCallback(activity: Activity, callback: DislikeInteractionCallback) {}

    fun setExpressInteractionListener(listener: ExpressAdInteractionListener) {
        this.listener = listener
    }

    fun render() {
        val density = context.resources.displayMetrics.density
        val height = slot.expressViewAcceptedHeight.takeIf { it > 0 } ?: (slot.expressViewAcceptedWidth / 2)
        val view = View(context).apply {
            setBackgroundColor(Color.LTGRAY)
            tag = slot
            layoutParams = ViewGroup.LayoutParams((slot.expressViewAcceptedWidth * density).toInt(), (height * density).toInt())
            setOnClickListener { listener?.onAdClicked(it, 1) }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { listener?.onAdShow(v, 1) }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        // onRenderSuccess fires before render() returns, whereas the real SDK renders the ad
        // asynchronously and reports the result afterwards.
        listener?.onRenderSuccess(view, slot.expressViewAcceptedWidth, height)
    }
}
