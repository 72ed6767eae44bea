/*
 * Starts MainActivity through Robolectric's activity controller and checks that the activity shows
 * the page it loaded. It also checks that opening a page is reported exactly once with a
 * page_status. A fresh page that finishes loading after it is opened gives 0. A pooled page that
 * finished loading before it was opened gives 2, reported as soon as it is opened.
 */
package com.torveria.game

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * A shadowed WebView never calls its client's onPageFinished itself, so the tests call it to
     * end a load.
     */
    private fun finishLoad(page: NativeRenderManager) = shadowOf(page.webView).webViewClient.onPageFinished(page.webView, page.url)

    /** Starts the launcher activity as Android would and shows the page it loaded. */
    @Test
    fun launcherActivityShowsItsPage() {
        val activity = start()
        val page = activity.page!!
        assertSame(activity, page.pageHost)
        assertSame(page.view, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        val loaded = shadowOf(page.webView).lastLoadedUrl
        println("MainActivity started; its page loaded $loaded")
        assertEquals(page.url, loaded)
    }

    @Test
    fun pageOpenIsReportedOnceWithItsStatus() {
        // Empties the pool for page 2, so that the first start makes a fresh page instead of
        // taking a pooled one; count() keeps calling take until it returns null.
        generateSequence { PreRenderManager.take(2) }.count()
        val page = start().page!!
        finishLoad(page)
        // A second page finish must not add a second finish event.
        finishLoad(page)
        assertEquals(0, events("luckycat_open_page_start").single().getInt("page_status"))
        assertEquals(0, events("luckycat_open_page_finish").single().getInt("page_status"))

        // A pooled page that loaded before it was opened: status 2, reported at once.
        repeat(2) { runIdleHandlers() }
        val pooled = PreRenderManager.take(2)!!
        finishLoad(pooled)
        // The pooled page is put back after it has finished loading, so the next start takes this
        // same page.
        PreRenderManager.recycle(2, pooled)
        assertSame(pooled, start().page)
        assertEquals(listOf(0, 2), events("luckycat_open_page_finish").map { it.getInt("page_status") })
    }
}
