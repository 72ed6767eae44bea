/*
 * Converts pixels to dp with the system density, e.g. 300 px at density 2 gives 150 dp.
 */
package com.torveria.game

import android.content.res.Resources

object DimenUtils {
    fun pxToDp(px: Float): Float = px / Resources.getSystem().displayMetrics.density
}
