/*
 * Keeps per-page pools of prebuilt NativeRenderManager instances that callers take and give back.
 * When the feature switch and settings allow it, init stores mConfig, enables the manager and
 * queues a one-shot idle handler that fills each configured page's pool. take and recycle do
 * nothing until then.
 */
package com.torveria.game

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock

object PreRenderManager {
    private const val TAG = "PreRenderManager"
    private val handlerThread = HandlerThread("luckycat-prerender-thread").apply { start() }
    private val handler = Handler(handlerThread.looper)
    private lateinit var mConfig: PreRenderConfig

    // Map<PageId, List<NativeRenderManager>>
    private val pageCache: MutableMap<Int, MutableList<NativeRenderManager>> = hashMapOf()
    private var enabled = false
    private var started = false

    @JvmStatic
    fun init(config: PreRenderConfig) {
        if (!FeatureSwitches.isPreRenderEnabled()) {
            return
        }
        // Looper.myQueue() uses the calling thread's queue, so init must run on a looper thread.
        // If the settings check fails, nothing is stored and enabled stays false.
        ConfigManager.getInstance().takeIf { PreRenderSupport.Checker.isSupported(it.getSettings()) }?.let {
            mConfig = config
            started = true
            Looper.myQueue().addIdleHandler(PreRenderIdleHandler)
            enabled = true
        }
    }

    @JvmStatic
    fun take(page: Int): NativeRenderManager? {
        if (!enabled) {
            return null
        }
        Logger.debug(TAG, "require cache, page: $page")
        // Hands out the first cached instance and removes it from the pool, so one instance goes
        // to one caller. Returns null when the page has no entries.
        return pageCache[page]?.firstOrNull()?.apply {
            pageCache[page]?.remove(this)
            Logger.debug(TAG, "cache consumed, page: $page")
        }
    }

    @JvmStatic
    fun recycle(pageId: Int, page: NativeRenderManager) {
        if (!enabled) {
            return
        }
        Logger.debug(TAG, "cache try recycle, page: $pageId")
        // Only pages that already have a list, created by refillCache, accept returns. A full pool
        // drops the returned instance.
        pageCache[pageId]?.takeIf { it.size < mConfig.cacheSize }?.apply {
            Logger.debug(TAG, "cache recycled, page: $pageId")
            add(page)
        }
    }

    private fun refillCache() {
        Logger.debug(TAG, "check size")

        mConfig.pageIds.forEach { page ->
            val cache = pageCache[page]
            val cacheSize = cache?.size ?: 0

            if (cacheSize < mConfig.cacheSize) {
                // Fills only the gap: with cacheSize 3 and one cached entry, i runs 2..3, making
                // two provider calls. A null from providePage skips that slot without retrying.
                for (i in (cacheSize + 1)..mConfig.cacheSize) {
                    val renderManager = mConfig.pageProvider.providePage(page)?.apply {
                        Logger.debug(TAG, "cache provided, page: $page")
                        pageCache.getOrPut(page) { mutableListOf() }.add(this)
                    } ?: continue

                    val startTime = SystemClock.elapsedRealtime()
                    val loadReason = LoadReason.PRE_LOAD
                    // Mark pre-rendered pages in their url
                    if (loadReason == LoadReason.PRE_LOAD) {
                        renderManager.url = UrlUtils.appendParams(
                            renderManager.url,
                            mutableMapOf<String, String>().apply { put("is_prerender", "1") })
                    }
                    renderManager.loadReason = loadReason
                    // Each new instance's preload is deferred to its own idle handler on the
                    // current thread's queue.
                    Looper.myQueue().addIdleHandler(NativeRenderManager.PreloadIdleHandler(renderManager))
                    Logger.debug(TAG, "cache inited, cost = ${SystemClock.elapsedRealtime() - startTime}")
                }
            }
        }
    }

    private object PreRenderIdleHandler : MessageQueue.IdleHandler {
        override fun queueIdle(): Boolean {
            refillCache()
            // Returning false removes the handler after one run, so the pools are filled once per
            // init.
            return false
        }
    }
}
