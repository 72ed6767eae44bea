// Stand-in for the bridge framework: the page's script calls xbridge.call(name, paramsJson, id);
// the call runs on the main thread in the method registered under that name, and its result map
// goes back to the page as JSON through window.xbridgeCallback(id, result).
package com.bytedance.ies.xbridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import org.json.JSONArray
import org.json.JSONObject

enum class XBridgePlatformType { WEB }

/** The params of one call, read over their JSON. */
class XReadableMap(private val json: JSONObject) {
    fun getString(name: String): String = json.optString(name)

    fun getMap(name: String): XReadableMap? = json.optJSONObject(name)?.let(::XReadableMap)

    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any?> = unwrap(json) as Map<String, Any?>

    override fun toString() = json.toString()

    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** What the page hands its methods: the instance registered for each asked type. */
class XContextProviderFactory {
    private val holders = HashMap<Class<*>, Any>()

    fun <T : Any> registerHolder(clazz: Class<T>, instance: T) {
        holders[clazz] = instance
    }

    fun <T> provideInstance(clazz: Class<T>): T? = clazz.cast(holders[clazz])
}

class XBridge(private val webView: WebView, private val providerFactory: XContextProviderFactory) {
    private val methods = HashMap<String, XCoreBridgeMethod>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        webView.addJavascriptInterface(this, "xbridge")
    }

    fun register(method: XCoreBridgeMethod) {
        method.setProviderFactory(providerFactory)
        methods[method.name] = method
    }

    @JavascriptInterface
    fun call(name: String, params: String, callbackId: String) {
        mainHandler.post {
            val reply = XBridgeMethod.Callback { result ->
                val script = "window.xbridgeCallback && window.xbridgeCallback('$callbackId', ${JSONObject(result)})"
                mainHandler.post { webView.evaluateJavascript(script, null) }
            }
            val method = methods[name]
            if (method == null) {
                reply.invoke(mapOf("code" to -2, "msg" to "method not found: $name"))
            } else {
                method.handle(XReadableMap(JSONObject(params.ifEmpty { "{}" })), reply, XBridgePlatformType.WEB)
            }
        }
    }
}
