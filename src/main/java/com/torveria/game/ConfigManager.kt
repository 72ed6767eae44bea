/*
 * Gives one shared access point for settings, the user id, analytics, toasts, page opening and
 * server requests. The settings object is shared and mutable, so values put into it later, as the
 * tests do, are seen by every reader.
 */
package com.torveria.game

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.bytedance.applog.AppLog
import org.json.JSONObject
import java.io.IOException
import java.net.URL

/**
 * The app's settings and services. Settings are a JSON object read once from the system property
 * torveria.settings; "server_base_url" there sends request() to another server, e.g. a local one.
 */
object ConfigManager {
    private const val TAG = "ConfigManager"

    class Response(val content: String)

    /**
     * Parsed when the object is first used; a malformed property makes that first use throw, and a
     * missing one gives empty settings.
     */
    private val settings = JSONObject(System.getProperty("torveria.settings") ?: "{}")

    /**
     * Volatile, so a value set on one thread is seen on the others.
     */
    @Volatile
    private var userId = 0L

    @JvmStatic
    fun getInstance() = this

    fun getSettings() = settings

    fun getUserId() = userId

    /** Set by the app's login, 0 when logged out. */
    fun setUserId(id: Long) {
        userId = id
    }

    fun getMediaDeviceId(): String = AppLog.getDid()

    fun isTTWebViewEnable() = settings.optBoolean("ttwebview_enable", false)

    fun logEvent(event: String, params: JSONObject?) = AppLog.onEventV3(event, params)

    fun showToast(context: Context, text: String?) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    /** Opens an http(s) url as a new page of the start activity; false for any other url. */
    fun openPage(context: Context, url: String): Boolean {
        // A url without a scheme, such as a bare path, parses to a null scheme and is refused.
        if (Uri.parse(url).scheme !in setOf("http", "https")) {
            return false
        }
        // NEW_TASK lets a context that isn't an activity, such as the application context, start
        // the activity.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }

    /** POSTs json and gives at most maxLength chars of a 2xx answer, or null on failure. */
    fun request(maxLength: Int, url: String, json: JSONObject): Response? = try {
        // serverUrl may move the request onto server_base_url; a status outside 200..299 gives
        // null, and the body is cut to maxLength.
        val (code, body) = HttpRequest.send(serverUrl(url), "POST", json.toString(), "application/json", maxLength)
        if (code in 200..299) Response(body) else null
    } catch (e: IOException) {
        Logger.e(TAG, "request $url failed", e)
        null
    }

    /** True for a url on the app's server: the host of server_base_url, else of the binding callback's base url. */
    fun isServerUrl(url: String) =
        Uri.parse(url).host == Uri.parse(settings.optString("server_base_url").ifEmpty { BindingCallbackSender.BASE_URL }).host

    /**
     * Drops the base's trailing slash and appends the url's path and query, so base host:8080/
     * with a url whose path is /a/b?c=1 gives host:8080/a/b?c=1; an empty setting leaves the url
     * unchanged.
     */
    private fun serverUrl(url: String): String =
        settings.optString("server_base_url").ifEmpty { null }?.let { it.trimEnd('/') + URL(url).file } ?: url
}
