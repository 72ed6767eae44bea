/*
 * Tests the pool of pre-rendered pages and the reporting of a page's load. PreRenderManager.init
 * takes a config with the page numbers, a pool size per page and a factory. The pages themselves
 * are only made when the main looper goes idle, and each page is handed out by take only once.
 * Page loads are reported as analytics events, which events() reads back from the log. Both the
 * settings and PreRenderManager are shared, so a test resets what it changes.
 */
package com.torveria.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = ConfigManager.getInstance().getSettings()

    @Test
    fun preRenderPoolFillsOnIdleAndHandsPagesOutOnce() {
        val provided = mutableListOf<Int>()
        var nulls = 1
        // Pages 7 and 8 with two pooled pages each. The factory records every request and returns
        // null for the first request for page 8: nulls is 1, so nulls-- > 0 holds once and nulls
        // drops to 0.
        val config = PreRenderConfig(listOf(7, 8), 2) { page ->
            provided.add(page)
            if (page == 8 && nulls-- > 0) null else NativeRenderManager(app, "https://reward-api.example/p$page")
        }
        // Switched off: nothing is pooled.
        settings.put("prerender_enable", false)
        // With prerender_enable set to false, an idle pass pools nothing.
        PreRenderManager.init(config)
        runIdleHandlers()
        assertNull(PreRenderManager.take(7))
        settings.remove("prerender_enable")

        PreRenderManager.init(config)
        // init alone asks the factory for nothing; filling waits for the main looper to go idle.
        assertEquals(emptyList<Int>(), provided)
        runIdleHandlers()
        // A null page is skipped, so pool 8 holds one page.
        assertEquals(listOf(7, 7, 8, 8), provided)
        runIdleHandlers()
        val first = PreRenderManager.take(7)!!
        // A pooled page gets is_prerender=1 on its URL and the load reason PRE_LOAD, and that URL
        // has already been loaded into its WebView.
        assertEquals("https://reward-api.example/p7?is_prerender=1", first.url)
        assertEquals(LoadReason.PRE_LOAD, first.loadReason)
        assertEquals(first.url, shadowOf(first.webView).lastLoadedUrl)

        // Only the shortfall is filled: one page for 7, one for 8.
        PreRenderManager.init(config)
        runIdleHandlers()
        // After the take, page 7 had one page left, and page 8 held one page because of the null.
        // Each is one short of 2, so each is requested once more.
        assertEquals(listOf(7, 7, 8, 8, 7, 8), provided)
        runIdleHandlers()
        // A full pool drops the recycled page; one with room keeps it.
        PreRenderManager.recycle(7, first)
        // Both takes return the pool's own two pages rather than first, and the third take finds
        // the pool empty. This shows that recycling into the full pool dropped first.
        assertTrue(first !== PreRenderManager.take(7) && first !== PreRenderManager.take(7))
        assertNull(PreRenderManager.take(7))
        PreRenderManager.recycle(7, first)
        // The pool for page 7 was empty, so this time the recycled page is kept and handed out
        // again.
        assertSame(first, PreRenderManager.take(7))
    }

    @Test
    fun pageLoadIsReported() {
        val page = NativeRenderManager(app, "https://reward-api.example/task")
        page.load()
        // The load-start event carries the path of the page's URL.
        assertEquals("/task", events("ug_sdk_luckycat_page_load_start").single().getString("path"))
        assertEquals(1, events("ug_sdk_luckycat_page_loading_show").size)
        page.tracker.onLoadTemplateSuccess()
        page.tracker.onLoadResourceSuccess()
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.url)
        // Once template, resource and the WebView's page finish are all reported, the load-end
        // event says succ and the loading dismiss is logged once.
        assertEquals("succ", events("ug_sdk_luckycat_page_load_end").single().getString("is_succ"))
        assertEquals(1, events("ug_sdk_luckycat_page_loading_dismiss").size)
        assertFalse(page.tracker.pageInfo.hasTimingError)
        // A second end of the same load flags a timing error.
        page.tracker.onPageShowSuccess()
        assertTrue(page.tracker.pageInfo.hasTimingError)
        // The next load of the page records its timings anew.
        page.load()
        page.tracker.onLoadTemplateSuccess()
        page.tracker.onLoadResourceSuccess()
        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.url)
        assertFalse(page.tracker.pageInfo.hasTimingError)
    }

    @Test
    fun tabFirstIsReportedOnce() {
        LocalStore.init(app)
        val types = List(2) {
            // Two new trackers set up the same tab-click page, and only the first is typed
            // tab_first. The record that the tab was already opened therefore outlives a single
            // tracker.
            PageHookTracker().apply { setupPageInfo("https://reward-api.example/tab", true, ContainerType.H5, LoadReason.TAB_CLICK) }.pageInfo.pageLoadType
        }
        assertEquals(listOf("tab_first", "tab"), types)
    }
}
