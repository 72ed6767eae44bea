// Stand-in for the analytics SDK: a device id made once and kept, events written to the log.
package com.bytedance.applog

import android.util.Log
import org.json.JSONObject
import java.util.UUID

object AppLog {
    private val deviceId by lazy { UUID.randomUUID().toString() }

    @JvmStatic
    fun getDid(): String = deviceId

    @JvmStatic
    fun onEventV3(event: String, params: JSONObject?) {
        Log.i("AppLog", "$event $params")
    }
}
