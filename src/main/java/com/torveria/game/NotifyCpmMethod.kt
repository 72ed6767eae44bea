/*
 * Relays a cpm result reported by the page to CpmCallbackManager, either as a value through
 * notifyCpm or as an error through notifyError. Only a missing "data" map fails the bridge call,
 * with code 2 and an error map; otherwise the page always gets success, whatever was relayed.
 */
package com.torveria.game

import com.bytedance.ies.xbridge.XBridgeMethod
import com.bytedance.ies.xbridge.XBridgePlatformType
import com.bytedance.ies.xbridge.XReadableMap
import com.bytedance.ies.xbridge.bridgeInterfaces.XCoreBridgeMethod
import com.bytedance.ies.xbridge.utils.XReadableJSONUtils
import org.json.JSONException
import org.json.JSONObject

class NotifyCpmMethod : XCoreBridgeMethod() {

    override fun getName(): String {
        return "luckycatNotifyCpm"
    }

    override fun handle(
        params: XReadableMap,
        callback: XBridgeMethod.Callback,
        type: XBridgePlatformType
    ) {

        Logger.debug("js-bridge", "$name called with params $params")

        val data = params.getMap(
            "data"
        )?.let {
            XReadableJSONUtils.xReadableMapToJSONObject(it)
        } ?: run {
            val error = mutableMapOf<String, Any>()
            error["error_code"] = 90031
            error["error_msg"] = "input_params_empty"
            onFailure(
                callback,
                2,
                "data empty", error
            )
            return
        }

        // optInt falls back to -1 when result is absent or not convertible to an int, so that case
        // joins the explicit -1 branch; any other value notifies nothing.
        when (data.optInt("result", -1)) {
            1 -> {
                val cpm = data.optString("cpm")
                if (cpm.isNotEmpty()) {
                    // The cpm string is wrapped as return_value before CpmHelper.parseCpm, which
                    // yields the int compared with 0 below.
                    val result = JSONObject().apply {
                        put("return_value", cpm)
                    }
                    val value = CpmHelper.parseCpm(result)

                    // biz_extra is optional, and an empty or unparseable value becomes null
                    // instead of failing the call.
                    val extra = data.optString("biz_extra").takeIf { it.isNotEmpty() }?.let {
                        try {
                            JSONObject(it)
                        } catch (e: JSONException) {
                            null
                        }
                    }

                    // A parsed value of 0 is reported as an error rather than as a cpm.
                    if (value != 0) {
                        CpmCallbackManager.getInstance().notifyCpm(value, extra)
                    } else {
                        CpmCallbackManager.getInstance().notifyError(90002, "data empty")
                    }
                } else {
                    CpmCallbackManager.getInstance().notifyError(90002, "data empty")
                }
            }

            0 -> {
                data.optJSONObject("error")?.let {
                    val errorCode = it.optString("error_code")
                    val errorMsg = it.optString("error_msg")
                    try {
                        // A non-numeric error_code such as "abc" falls back to 90002, and
                        // exceptions from notifyError are swallowed so the page still gets
                        // success.
                        CpmCallbackManager.getInstance().notifyError(errorCode.toIntOrNull() ?: 90002, errorMsg)
                    } catch (e: Exception) {
                    }
                }
            }

            -1 -> {
                CpmCallbackManager.getInstance().notifyError(90002, "result code = -1")
            }
        }
        onSuccess(callback, mutableMapOf<String, Any>(), "success")
    }
}
