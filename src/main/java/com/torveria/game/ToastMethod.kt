/*
 * Shows the page's "text" as a toast through ConfigManager, using the Context the host provides,
 * and fails only when no context is available.
 */
package com.torveria.game

import android.content.Context
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod

class ToastMethod: XCoreBridgeMethod() {
    override fun getName(): String {
        return "toast"
    }

    override fun handle(
        params: XReadableMap,
        callback: XBridgeMethod.Callback,
        type: XBridgePlatformType
    ) {
        Logger.debug("js-bridge","$name called with params $params")
        val factory = getContextProviderFactory()
        val context = factory?.provideInstance(Context::class.java)
        if (factory == null || context == null) {
            onFailure(
                callback,
                0,
                "context not provided in host"
            )
            return
        }
        // The page's text goes to showToast unchanged, and success is reported once showToast
        // returns.
        val text = params.getString("text")

        ConfigManager.getInstance().showToast(context, text)


        onSuccess(callback, mutableMapOf(), "success")

    }
}
