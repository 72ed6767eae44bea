/*
 * Asks ConfigManager to open a URL supplied by the page, using the host's Context, and reports
 * success only when openPage returns true.
 */
package com.torveria.game

import android.content.Context
import android.text.TextUtils
import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod

class OpenPageMethod: XCoreBridgeMethod() {
    override fun getName(): String {
        return "openPage"
    }

    override fun handle(
        params: XReadableMap,
        callback: XBridgeMethod.Callback,
        type: XBridgePlatformType
    ) {
        Logger.debug("js-bridge","$name called with params $params")
        val url = params.getString("url")


        // TextUtils.isEmpty covers both a null and an empty url, which fail before the host
        // context is looked up.
        if(TextUtils.isEmpty(url)) {
            onFailure(callback, 0, "failed")
            return
        }

        val factory = getContextProviderFactory()
        val context = factory?.provideInstance(Context::class.java)
        if(factory == null || context == null) {
            onFailure(
                callback,
                0,
                "context not provided in host"
            )
            return
        }
        // A false from openPage gives the same "failed" message as an empty url, so the page
        // cannot tell the two apart.
        if(ConfigManager.getInstance().openPage(context, url)) {
            onSuccess(callback, mutableMapOf(), "success")
        } else {
            onFailure(callback, 0, "failed")
        }

    }
}
