/*
 * Owns one page's WebView, its bridge and its load tracking. The caller sets loadReason and then
 * calls load(). PageClient turns WebView callbacks into tracker events, loading changes,
 * firstFrameTime and readyTime, and calls onReady on success. Bridge methods reach this page
 * through the provider holder and can place native views, which AdLoadListener adds and
 * destroyView removes.
 */
package com.torveria.game

import android.content.Context
import android.graphics.Outline
import android.net.http.SslError
import android.os.MessageQueue
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.bytedance.ies.xbridge.XBridge
import com.bytedance.ies.xbridge.XContextProviderFactory
import com.bytedance.ug.sdk.luckycat.impl.browser.RenderObject

/**
 * One web page: a WebView in [view], with the native views drawn over it kept in renderedViews by
 * view id. Its load steps feed [tracker]; its bridge methods get Context and this page.
 */
class NativeRenderManager(context: Context, var url: String) {
    /**
     * Set by the activity that shows the page, and cleared when the page goes back to the pool.
     */
    var pageHost: PageStateHost? = null
    /**
     * Read by load(): PRE_LOAD selects the PRE_RENDER container, TAB_CLICK marks a tab load, and
     * any other value gives H5.
     */
    var loadReason = LoadReason.OPEN_PAGE
    val renderedViews = HashMap<String, View>()
    val tracker = PageHookTracker()
    /**
     * The WebView is its first child, so native views added later draw above it.
     */
    val view = FrameLayout(context)
    val webView: WebView

    /** Set (SystemClock.elapsedRealtime) when the page first shows and when it has loaded. */
    var firstFrameTime = 0L
    /**
     * 0 until the first successful finish; MainActivity treats any value above 0 as loaded.
     */
    var readyTime = 0L
    /**
     * Called from onPageFinished after readyTime has been set.
     */
    var onReady: (() -> Unit)? = null

    /**
     * The setter reports only real changes, so the false that both onReceivedError and a later
     * onPageFinished set reports a single dismissal.
     */
    var loading = false
        set(value) {
            if (field != value) {
                field = value
                if (value) tracker.onLoadingShow() else tracker.onLoadingDismiss("loading_end")
            }
        }

    init {
        // The two tracker calls bracket WebView construction, so the time it takes is measured.
        tracker.onWebViewCreateStart()
        webView = WebView(context)
        tracker.onWebViewCreated(webView, PrecreateType.PRECREATE.isEnabled())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PageClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Progress goes to PageHookTracker's shared handler, not to this page's tracker.
            override fun onProgressChanged(view: WebView, newProgress: Int) = PageHookTracker.onProgressChanged(newProgress)
        }
        view.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Bridge methods get the Context and this page from these holders.
        val providers = XContextProviderFactory().apply {
            registerHolder(Context::class.java, context)
            registerHolder(NativeRenderManager::class.java, this@NativeRenderManager)
        }
        XBridge(webView, providers).apply {
            listOf(ToastMethod(), OpenPageMethod(), NetworkRequestMethod(), NotifyCpmMethod(), NativeViewMethod()).forEach(::register)
        }
    }

    fun load() {
        val container = if (loadReason == LoadReason.PRE_LOAD) ContainerType.PRE_RENDER else ContainerType.H5
        tracker.setupPageInfo(url, loadReason == LoadReason.TAB_CLICK, container, loadReason)
        tracker.startPageLoad(url, loadReason)
        // loading is set before loadUrl, so the loading-show event comes before the load, and
        // onLoadUrl is recorded after it.
        loading = true
        webView.loadUrl(url)
        tracker.onLoadUrl()
    }

    fun destroyView(viewId: String, action: String, listener: RenderObject.RenderResultListener) {
        // An unknown id reports 3 and changes nothing; a removed view reports 1.
        val rendered = renderedViews.remove(viewId) ?: return listener.result(viewId, action, 3)
        view.removeView(rendered)
        listener.result(viewId, action, 1)
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageCommitVisible(view: WebView, url: String) {
            // Only the first visible commit counts.
            if (firstFrameTime == 0L) firstFrameTime = SystemClock.elapsedRealtime()
        }

        override fun onPageFinished(view: WebView, url: String) {
            loading = false
            // readyTime and onReady happen only while the tracker marks a load in progress.
            if (!tracker.pageInfo.isLoading) return
            tracker.onPageShowSuccess()
            readyTime = SystemClock.elapsedRealtime()
            // If no commit was seen, the ready time also serves as the first-frame time.
            if (firstFrameTime == 0L) firstFrameTime = readyTime
            onReady?.invoke()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Errors of subframes and sub-resources are ignored.
            if (!request.isForMainFrame) return
            tracker.onReceivedError(view, error)
            loading = false
            tracker.onErrorPageShow(error.errorCode)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
            tracker.onHttpError(view, errorResponse)

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            tracker.onSslError(view, error)
            // super keeps WebViewClient's default handling, which cancels the load.
            super.onReceivedSslError(view, handler, error)
        }
    }

    /**
     * Places a rendered ad over the page at x, y with the given width and rounded corners, keeps it
     * under viewId and reports status 1; a failed render reports status 2.
     */
    class AdLoadListener(
        private val manager: NativeRenderManager,
        private val width: Float,
        private val x: Float,
        private val y: Float,
        private val corners: Float,
        private val viewId: String,
        private val listener: RenderObject.RenderResultListener,
        private val action: String,
    ) : ExpressAdLoader.ExpressAdCallback {
        override fun onAdLoaded() {}

        override fun onRenderSuccess(adView: View) {
            // Clips the ad to a rounded rect with radius corners over its whole size.
            adView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, corners)
            }
            adView.clipToOutline = true
            // Keeps the ad's own height when it has layout params and wraps otherwise; x and y
            // become margins truncated to ints, e.g. 12.7 gives 12.
            val height = adView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            manager.view.addView(adView, FrameLayout.LayoutParams(width.toInt(), height).apply {
                leftMargin = x.toInt()
                topMargin = y.toInt()
            })
            // Kept so that destroyView can remove it by viewId.
            manager.renderedViews[viewId] = adView
            listener.result(viewId, action, 1)
        }

        override fun onRenderFailed() = listener.result(viewId, action, 2)

        override fun onAdShown() {}

        override fun onAdClicked() {}
    }

    /** Loads the page on the first idle of the queue it is added to, then unregisters. */
    class PreloadIdleHandler(private val page: NativeRenderManager) : MessageQueue.IdleHandler {
        /**
         * load() reads loadReason when the idle comes, so set it before then; returning false
         * drops this handler after one run.
         */
        override fun queueIdle(): Boolean {
            page.load()
            return false
        }
    }
}
