/*
 * Helpers shared by the tests: a local HTTP server, ways to drive the main looper, a call to a
 * bridge method made the way the page's script makes it, and reading back logged analytics events.
 * XBridge posts each call and then each reply script to the main looper, so bridgeCall has to keep
 * running that looper until the reply script appears in the WebView. events relies on each log
 * line under the AppLog tag being the event name, a space and the params as JSON.
 */
package com.torveria.game

import android.os.Handler
import android.os.Looper
import com.bytedance.ies.xbridge.XBridge
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress

/** A local HTTP server on a free port; each request goes to handler. */
fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes the exchange after the handler has run, even when the handler throws, which
        // ends the response.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

/**
 * The port is the free one the system picked when the server was bound to port 0.
 */
val HttpServer.url get() = "http://127.0.0.1:${address.port}"

fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    // -1 tells HttpServer that no body follows; a length of 0 would mean a chunked body.
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

/** Runs the main looper until condition holds; fails after five seconds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives other threads, such as the server's, time to run between looper
        // passes.
        Thread.sleep(5)
    }
}

/** Runs one message on the main looper, so that its idle handlers run after it, as in a running app. */
fun runIdleHandlers() {
    Handler(Looper.getMainLooper()).post {}
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The counter gives every call its own id, so a reply left over from an earlier call cannot match.
 */
private var callbackIds = 0

/** Calls a bridge method the way the page's script does and gives the result sent back to it. */
fun bridgeCall(page: NativeRenderManager, method: String, params: String): JSONObject {
    val webView = shadowOf(page.webView)
    val id = "cb${++callbackIds}"
    (webView.getJavascriptInterface("xbridge") as XBridge).call(method, params, id)
    // The reply is found by its quoted id in the last script the WebView evaluated. The reply is
    // posted separately from the call, so several looper passes may be needed.
    waitFor { webView.lastEvaluatedJavascript?.contains("'$id'") == true }
    // The reply script ends with 'id', json), so the JSON is whatever lies between that prefix and
    // the closing parenthesis.
    return JSONObject(webView.lastEvaluatedJavascript.substringAfter("'$id', ").removeSuffix(")"))
}

/** The params of each logged analytics event of that name. */
fun events(name: String): List<JSONObject> =
    ShadowLog.getLogsForTag("AppLog").map { it.msg }.filter { it.startsWith("$name ") }.map { JSONObject(it.substringAfter(' ')) }
