// Stand-in for the bridge framework's JSON helper.
package com.bytedance.ies.xbridge.utils

import com.bytedance.ies.xbridge.XReadableMap
import org.json.JSONObject

object XReadableJSONUtils {
    @JvmStatic
    fun xReadableMapToJSONObject(map: XReadableMap) = JSONObject(map.toMap())
}
