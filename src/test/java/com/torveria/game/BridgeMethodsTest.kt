/*
 * Tests the bridge methods a page offers its script (toast, openPage, luckycatRequestNetwork and
 * luckycatNotifyCpm) by calling each through bridgeCall and checking the result object sent back.
 * A local HTTP server is used for the network tests: its /echo path answers with the request's
 * method, query, Content-Type and body, so a test can see what was really sent. Every other path
 * gets a 404. The server's URL is written into the shared settings as server_base_url when the
 * test instance is built. CPM reports go to a callback that records each call as a line of text; a
 * test registers it, and tearDown removes it and stops the server.
 */
package com.torveria.game

import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeMethodsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The page is built on the application rather than opened in an activity; bridgeCall only
     * needs its WebView with the xbridge interface on it.
     */
    private val page = NativeRenderManager(app, "https://reward-api.example/page")
    /**
     * The handler runs once per request. It reads the body before looking at the path, so the echo
     * always carries the body back as a string, which is empty for a GET.
     */
    private val server = localServer {
        val body = it.requestBody.reader().readText()
        when (it.requestURI.path) {
            "/echo" -> it.reply(200, JSONObject().put("method", it.requestMethod).put("query", it.requestURI.query)
                .put("type", it.requestHeaders.getFirst("Content-Type")).put("body", body).toString())
            else -> it.reply(404, "missing")
        }
    }
    init {
        // This is set after the server exists and overwrites whatever an earlier test instance
        // left in the shared settings. The localhost case below expects URLs with any other host
        // to be refused, so it must name this instance's port.
        ConfigManager.getInstance().getSettings().put("server_base_url", server.url)
    }

    private val cpmCalls = mutableListOf<String>()
    private val cpmCallback = object : CpmCallbackManager.CpmCallback {
        // The extra argument is printed as its JSON text, so a biz_extra string that was parsed
        // into an object shows up here as {"scene":"task"}.
        override fun onCpm(cpm: Int, extra: JSONObject?) { cpmCalls.add("cpm $cpm $extra") }
        override fun onError(code: Int, msg: String) { cpmCalls.add("error $code $msg") }
    }

    @After
    fun tearDown() {
        server.stop(0)
        // CpmCallbackManager is a shared instance, so a callback left registered would keep
        // getting reports made in later tests.
        CpmCallbackManager.getInstance().removeCallback(cpmCallback)
    }

    @Test
    fun toastShowsTheText() {
        // Code 1 in the result map marks success.
        assertEquals(1, bridgeCall(page, "toast", """{"text":"Reward received"}""").getInt("code"))
        assertEquals("Reward received", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openPageOpensTheStartActivity() {
        assertEquals(1, bridgeCall(page, "openPage", """{"url":"https://reward-api.example/task"}""").getInt("code"))
        // nextStartedActivity removes the intent it returns, so a later call only sees activities
        // started after this one.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://reward-api.example/task", intent.getStringExtra(MainActivity.EXTRA_URL))
        // An empty URL and a mailto URL are both expected to fail with msg "failed".
        for (url in listOf("", "mailto:someone")) {
            assertEquals("failed", bridgeCall(page, "openPage", """{"url":"$url"}""").getString("msg"))
        }
        // Null here shows that neither rejected URL queued an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun requestNetworkGetsTheAnswer() {
        // For a GET, params given as an object are expected to end up in the query string, so the
        // echo reports a=1.
        val params = """{"data":{"method":"GET","url":"${server.url}/echo","params":{"a":"1"}}}"""
        val result = bridgeCall(page, "luckycatRequestNetwork", params)
        assertEquals(1, result.getInt("code"))
        // On success, error_code holds the HTTP status and res_data holds the echoed body parsed
        // as JSON.
        assertEquals(200, result.getJSONObject("data").getInt("error_code"))
        assertEquals("a=1", result.getJSONObject("data").getJSONObject("res_data").getString("query"))
    }

    @Test
    fun requestNetworkPostsAndFails() {
        // For a POST, params given as a string are expected to be sent as the body, with
        // body_content_type as the Content-Type header.
        val post = """{"data":{"method":"POST","url":"${server.url}/echo","params":"a=1","body_content_type":"application/x-www-form-urlencoded"}}"""
        val answer = bridgeCall(page, "luckycatRequestNetwork", post).getJSONObject("data").getJSONObject("res_data")
        assertEquals("POST application/x-www-form-urlencoded a=1", "${answer["method"]} ${answer["type"]} ${answer["body"]}")

        // /none falls to the server's 404 branch. The call then reports msg "request failed" and
        // still passes the status 404 on in error_code.
        val notFound = bridgeCall(page, "luckycatRequestNetwork", """{"data":{"method":"GET","url":"${server.url}/none"}}""")
        assertEquals("request failed", notFound.getString("msg"))
        assertEquals(404, notFound.getJSONObject("data").getInt("error_code"))

        // Another host than the app's server is not requested.
        val otherHost = bridgeCall(page, "luckycatRequestNetwork", """{"data":{"method":"GET","url":"${server.url.replace("127.0.0.1", "localhost")}/echo"}}""")
        assertEquals("url not allowed", otherHost.getString("msg"))

        // With the server stopped, the host and port still pass the host check, but the connection
        // fails and there is no status, so error_code is -1.
        server.stop(0)
        val noServer = bridgeCall(page, "luckycatRequestNetwork", """{"data":{"method":"GET","url":"${server.url}/echo"}}""")
        assertEquals(-1, noServer.getJSONObject("data").getInt("error_code"))

        // Params without a data object fail with "data empty", before any request is made.
        assertEquals("data empty", bridgeCall(page, "luckycatRequestNetwork", "{}").getString("msg"))
    }

    @Test
    fun notifyCpmReachesTheCallbacks() {
        CpmCallbackManager.getInstance().addCallback(cpmCallback)
        // cpm arrives as the string "35" and should reach onCpm as the Int 35. biz_extra is JSON
        // inside a string and should reach it as an object.
        val params = """{"data":{"result":1,"cpm":"35","biz_extra":"{\"scene\":\"task\"}"}}"""
        assertEquals(1, bridgeCall(page, "luckycatNotifyCpm", params).getInt("code"))
        assertEquals(listOf("cpm 35 {\"scene\":\"task\"}"), cpmCalls)
    }

    @Test
    fun notifyCpmReportsErrors() {
        CpmCallbackManager.getInstance().addCallback(cpmCallback)
        // Each bad report should reach onError. An empty cpm and a non-numeric cpm both give 90002
        // with "data empty". Result -1 gives 90002 with the result code in the message. Result 0
        // passes on the error_code and error_msg from its error object.
        for (data in listOf("""{"result":1,"cpm":""}""", """{"result":1,"cpm":"high"}""", """{"result":-1}""",
            """{"result":0,"error":{"error_code":"90010","error_msg":"no fill"}}""")) {
            bridgeCall(page, "luckycatNotifyCpm", """{"data":$data}""")
        }
        assertEquals(listOf("error 90002 data empty", "error 90002 data empty", "error 90002 result code = -1", "error 90010 no fill"), cpmCalls)
        // With no data object the call itself fails, with code 2 and error_code 90031.
        val empty = bridgeCall(page, "luckycatNotifyCpm", "{}")
        assertEquals(2, empty.getInt("code"))
        assertEquals(90031, empty.getJSONObject("data").getInt("error_code"))
    }

    @Test
    fun methodsWithoutProviderFactoryFail() {
        // These methods are created bare and never registered on an XBridge, so no provider
        // factory is set on them. The params carry both a url and an empty data object, so that a
        // missing field is not what makes them fail.
        for (method in listOf(ToastMethod(), OpenPageMethod(), NetworkRequestMethod())) {
            var msg: Any? = null
            method.handle(XReadableMap(JSONObject("""{"url":"https://a.example","data":{}}""")),
                XBridgeMethod.Callback { msg = it["msg"] }, XBridgePlatformType.WEB)
            // msg is read straight after handle, so the failure has to be reported synchronously
            // inside handle.
            assertEquals("context not provided in host", msg)
        }
    }
}
