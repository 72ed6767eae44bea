/*
 * Drives AccountBindingManager against a local HTTP server, which ConfigManager reaches through
 * server_base_url. The server records each request as method, path and body, and holds its answer
 * until release opens, so a test can look at a bind while it runs. Listener calls are gathered in
 * calls, in the order they arrive.
 */
package com.torveria.game

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountBindingTest {
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : AccountListener {
        override fun onBindStart() { calls.add("start") }
        override fun onBindEnd() { calls.add("end") }
    }
    private val posts = CopyOnWriteArrayList<String>()
    /**
     * What the server replies; a test changes it before each bind.
     */
    private var answer = """{"err_no":0}"""
    private val release = CountDownLatch(1)
    /**
     * Each request waits up to 5 s for release and then gets 200 with the current answer.
     */
    private val server = localServer {
        posts.add("${it.requestMethod} ${it.requestURI.path} ${it.requestBody.reader().readText()}")
        release.await(5, TimeUnit.SECONDS)
        it.reply(200, answer)
    }

    /**
     * Runs after server is made, since initializers run in order, and before any request, so binds
     * reach the local server.
     */
    init {
        ConfigManager.getInstance().getSettings().put("server_base_url", server.url)
    }

    @After
    fun tearDown() {
        // The manager outlives the test, so the listener must be removed or later tests would see
        // its calls.
        AccountBindingManager.removeListener(listener)
        server.stop(0)
    }

    @Test
    fun loginBindsAtTheServerAndTellsListeners() {
        AccountBindingManager.addListener(listener)
        // A listener added while no bind runs is told at once that binding has ended.
        assertEquals(listOf("end"), calls)
        calls.clear()
        ConfigManager.getInstance().setUserId(1001)
        AccountBindingManager.onAccountRefresh(true)
        // The server has the request but holds the answer, so the bind is still running.
        waitFor { posts.size == 1 }
        // A listener added while the bind runs is told it has started.
        val late = CopyOnWriteArrayList<String>()
        AccountBindingManager.addListener(object : AccountListener {
            override fun onBindStart() { late.add("start") }
            override fun onBindEnd() { late.add("end") }
        })
        assertEquals(listOf("start"), late)
        release.countDown()
        waitFor { calls.size == 2 }
        assertEquals(listOf("start", "end"), calls)
        // The binding callback's path is kept on the local base, and the body is an empty JSON
        // object.
        assertEquals("POST /luckycat/open/v1/callback/binding {}", posts[0])
    }

    @Test
    fun sameUserBindsOnceAndLogoutResets() {
        // Released up front, so binds in this test finish without waiting.
        release.countDown()
        AccountBindingManager.addListener(listener)
        ConfigManager.getInstance().setUserId(2002)
        AccountBindingManager.onAccountRefresh(true)
        waitFor { calls.size == 3 }
        // The same user again causes no new bind and no listener call.
        AccountBindingManager.onAccountRefresh(true)
        ConfigManager.getInstance().setUserId(0)
        AccountBindingManager.onAccountRefresh(true)
        // Logging out tells listeners the bind ended, without sending a request.
        assertEquals(listOf("end", "start", "end", "end"), calls)
        ConfigManager.getInstance().setUserId(2002)
        AccountBindingManager.onAccountRefresh(true)
        waitFor { calls.size == 6 }
        // After logout the same user binds again, which makes two requests in all.
        assertEquals(2, posts.size)
    }

    @Test
    fun failedBindsReportFalse() {
        release.countDown()
        val results = CopyOnWriteArrayList<Boolean>()
        // A nonzero err_no, an empty body and a body that isn't JSON each count as failure.
        for ((i, body) in listOf("""{"err_no":1}""", "", "not json").withIndex()) {
            answer = body
            AccountBindingManager.bindAccount { results += it }
            waitFor { results.size == i + 1 }
        }
        // With the server gone the request itself fails, and that also reports false.
        server.stop(0)
        AccountBindingManager.bindAccount { results += it }
        waitFor { results.size == 4 }
        assertEquals(listOf(false, false, false, false), results)
    }
}
