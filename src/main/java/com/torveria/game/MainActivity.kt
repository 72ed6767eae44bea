/*
 * Timings go to pageLoadTracker, with the open time taken in onCreate and the ready and
 * first-frame times taken when the page reports ready. onCreate sets the host and onReady before
 * it checks readyTime. onPageClosed detaches both before the page goes back to the pool, so a
 * pooled page never calls into a finished activity.
 */
package com.torveria.game

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup

/**
 * The start: shows one reward page, taken from the pre-render pool or made and loaded here, with
 * this activity as its host, and recycles it to the pool on close. The page url comes from the
 * intent's "url" extra (see ConfigManager.openPage) or the "page_url" setting.
 */
class MainActivity : Activity(), PageStateHost {
    /**
     * Timings of this showing, which are reported once the page is ready.
     */
    private val pageLoadTracker = PageLoadTracker()
    var page: NativeRenderManager? = null
        private set

    override val hostActivity: Activity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken first, so that setup and page creation count toward the open time.
        setStartTime(SystemClock.elapsedRealtime())
        setUp(applicationContext)
        val url = intent.getStringExtra(EXTRA_URL)
        // Only a page without an explicit url may come from the pool, because pooled pages are
        // built for pageUrl(); a null take falls back to a new page.
        val pooled = if (url == null) PreRenderManager.take(PAGE) else null
        pageLoadTracker.preloaded = pooled != null
        // A new page is loaded at once, while a pooled one may already be loading or done.
        val page = pooled ?: NativeRenderManager(applicationContext, url ?: pageUrl()).apply { load() }
        this.page = page
        page.pageHost = this
        page.onReady = ::onPageReady
        setContentView(page.view)
        // A pooled page that has already finished won't fire onReady again, so the ready path runs
        // here.
        if (page.readyTime > 0) onPageReady()
    }

    override fun onDestroy() {
        // onPageClosed clears page first, so a second call does nothing.
        onPageClosed()
        super.onDestroy()
    }

    override fun isLoaded() = (page?.readyTime ?: 0) > 0

    override fun isReady() = pageLoadTracker.readyTime > 0

    override fun setStartTime(startTime: Long) {
        pageLoadTracker.openTime = startTime
    }

    override fun onPageClosed() {
        val page = page ?: return
        this.page = null
        page.pageHost = null
        page.onReady = null
        (page.view.parent as? ViewGroup)?.removeView(page.view)
        // The view was detached just above, because a view can have only one parent and the next
        // activity will set it as its content.
        PreRenderManager.recycle(PAGE, page)
    }

    private fun onPageReady() {
        val page = page ?: return
        pageLoadTracker.readyTime = page.readyTime
        pageLoadTracker.firstFrameTime = page.firstFrameTime
        pageLoadTracker.reportPageOpen(page.tracker.getPageInfoJson())
    }

    companion object {
        const val EXTRA_URL = "url"
        /**
         * The pool key for this page, the same key that setUp gives PreRenderManager.
         */
        private const val PAGE = 2
        /**
         * Setup runs once per process; later activities reuse the store, the loaders and the pool.
         */
        private var setUpDone = false

        private fun pageUrl() = ConfigManager.getInstance().getSettings().optString("page_url", "https://reward-api.example/luckycat/page")

        /** Sets up what the app needs, once: the store, the screen ad loaders and the pre-render pool. */
        private fun setUp(context: Context) {
            if (setUpDone) return
            setUpDone = true
            LocalStore.init(context)
            val settings = ConfigManager.getInstance().getSettings()
            settings.optJSONArray("screen_ad_rits")?.let { rits ->
                for (i in 0 until rits.length()) AdLoaderProvider.register(rits.getString(i), AdLoader())
            }
            val cacheSize = settings.optInt("prerender_cache_size", 1)
            // The factory holds the application context that onCreate passes in, so pooled pages
            // keep no activity.
            PreRenderManager.init(PreRenderConfig(listOf(PAGE), cacheSize) { NativeRenderManager(context, pageUrl()) })
        }
    }
}
