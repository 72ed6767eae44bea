/*
 * Forwards to android.util.Log; debug and error are aliases of d and e, and @JvmOverloads gives
 * Java an e that takes no throwable.
 */
package com.torveria.game

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }

    fun debug(tag: String, msg: String) = d(tag, msg)

    fun error(tag: String, msg: String) = e(tag, msg)
}
