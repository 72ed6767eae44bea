/*
 * Forwards an HTTP request from a web page to the app's own server and returns the response to the
 * page. handle requires a Context from the host, a "data" map and a URL accepted by
 * ConfigManager.isServerUrl, and only then queues an HttpRequest on TaskExecutor. The HttpCallback
 * answers the bridge call later: a response that parses as a JSON object is wrapped with
 * error_code 200 and error_message "success", and every other outcome becomes a failure.
 */
package com.torveria.game

import android.content.Context
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ies.xbridge.utils.XReadableJSONUtils
import org.json.JSONObject

class NetworkRequestMethod: XCoreBridgeMethod() {
    override fun getName(): String {
        return "luckycatRequestNetwork"
    }

    override fun getAccess(): XBridgeMethod.Access {
        return XBridgeMethod.Access.PUBLIC
    }

    override fun handle(
        params: XReadableMap,
        callback: XBridgeMethod.Callback,
        type: XBridgePlatformType
    ) {
        // The context is fetched only to check that the host supplies one; it is not passed to the
        // request.
        val factory = getContextProviderFactory()
        val context: Context? = factory?.provideInstance(Context::class.java)
        if(factory == null || context == null) {
            onFailure(
                callback,
                0,
                "context not provided in host"
            )
            return
        }

        // The data map is converted to a JSONObject, and a missing map fails the call with "data
        // empty".
        val data = params.getMap(
            "data"
        )?.let {
            XReadableJSONUtils.xReadableMapToJSONObject(it)
        } ?: run {
            onFailure(
                callback,
                0,
                "data empty"
            )
            return
        }

        // optString returns an empty string for missing keys, so absent fields reach HttpRequest
        // as empty strings rather than null.
        val method = data.optString("method")
        val url = data.optString("url")
        // Shadows the handle parameter params, so from here on params is the string taken from
        // data.
        val params = data.optString("params")
        val bodyContentType = data.optString("body_content_type")

        Logger.debug("js-bridge", "$name called with params url=$url, method=$method, params=$params, content_type=$bodyContentType")

        // Only the app's own server is requested for the page
        if (!ConfigManager.getInstance().isServerUrl(url)) {
            onFailure(
                callback,
                0,
                "url not allowed"
            )
            return
        }

        // The request runs on TaskExecutor, so handle returns before either callback method fires.
        TaskExecutor.execute(
            HttpRequest(
                url, method, params, bodyContentType,
                object : HttpRequest.HttpCallback {
                    override fun onSuccess(response: String) {
                        // JSONObject throws when the response is not a JSON object, and the catch
                        // reports that as a failure whose message is the exception text.
                        try {
                            val result = mutableMapOf<String, Any>()
                            result["error_code"] = 200
                            result["error_message"] = "success"
                            result["res_data"] = JSONObject(response)
                            // Qualified with this@NetworkRequestMethod because the callback object
                            // declares its own onSuccess.
                            this@NetworkRequestMethod.onSuccess(callback, result)
                            Logger.debug("js-bridge", "$name onsuccess $response")
                        } catch (t: Throwable) {
                            onFailure(
                                callback,
                                0,
                                t.toString()
                            )
                        }
                    }

                    // The HTTP code and message go into the failure's data map so the page can see
                    // why the request failed.
                    override fun onFail(code: Int, msg: String) {
                        Logger.debug("js-bridge", "$name onFail $code $msg")
                        val result = mutableMapOf<String, Any>()
                        result["error_code"] = code
                        result["error_message"] = msg
                        onFailure(
                            callback,
                            0,
                            "request failed",
                            result
                        )
                    }
                })
        )
    }
}
