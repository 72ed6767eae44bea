/*
 * Runs one blocking HTTP call when executed, so it must run off the main thread, and its result
 * reaches callback on that thread. The companion's send does the actual exchange, and
 * ConfigManager.request uses it too.
 */
package com.torveria.game

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * GET sends params (a JSON object) as the query, POST sends them as the body with the given
 * content type. A 2xx answer goes to onSuccess; any other status and any error go to onFail.
 */
class HttpRequest(
    private val url: String,
    private val method: String,
    private val params: String,
    private val bodyContentType: String,
    private val callback: HttpCallback,
) : Runnable {

    interface HttpCallback {
        fun onSuccess(response: String)

        fun onFail(code: Int, msg: String)
    }

    override fun run() {
        try {
            // Any method other than POST, in any letter case, is sent as a GET; "PUT", for
            // example, becomes a GET with query params.
            val (code, body) = if (method.equals("POST", ignoreCase = true)) {
                send(url, "POST", params, bodyContentType.ifEmpty { "application/json" })
            } else {
                // params must be JSON object text or empty, and bad JSON throws and ends in
                // onFail(-1, ...); each value goes out through optString, e.g. {"n":1} gives n=1.
                val query = if (params.isEmpty()) JSONObject() else JSONObject(params)
                send(UrlUtils.appendParams(url, query.keys().asSequence().associateWith { query.optString(it) }), "GET", null, null)
            }
            // For a failing status, the body text is passed on as msg.
            if (code in 200..299) callback.onSuccess(body) else callback.onFail(code, body)
        } catch (e: Exception) {
            callback.onFail(-1, e.toString())
        }
    }

    companion object {
        /** Sends one request; gives the status and at most maxLength chars of the answer's body. */
        fun send(url: String, method: String, body: String?, contentType: String?, maxLength: Int = Int.MAX_VALUE): Pair<Int, String> {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    // Kotlin's toByteArray encodes the body as UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                // Statuses below 400, 3xx included, read the input stream; other statuses read the
                // error stream, which can be null and then gives an empty body.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { reader ->
                    val content = StringBuilder()
                    val buffer = CharArray(8192)
                    // Reads in chunks of 8192 chars until maxLength is reached, so the last chunk
                    // can overshoot; take trims it, e.g. maxLength 100 after one full chunk keeps
                    // 100 chars.
                    while (content.length < maxLength) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        content.append(buffer, 0, read)
                    }
                    content.take(maxLength).toString()
                }
                return code to (text ?: "")
            } finally {
                // Disconnects even when the exchange throws.
                connection.disconnect()
            }
        }
    }
}
