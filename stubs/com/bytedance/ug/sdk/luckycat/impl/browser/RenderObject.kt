// Stand-in for the web container SDK's native view request, as a page sends it to
// luckycatNativeView. Bounds destructure as (height, width, x, y).
package com.bytedance.ug.sdk.luckycat.impl.browser

data class RenderObject(
    val view_id: String = "",
    val action: String = "",
    val ad_rit: String? = null,
    val bounds: Bounds = Bounds(),
    val corners: Float = 0f,
) {
    data class Bounds(val height: Float = 0f, val width: Float = 0f, val x: Float = 0f, val y: Float = 0f)

    interface RenderResultListener {
        fun result(viewId: String, action: String, status: Int)
    }
}
