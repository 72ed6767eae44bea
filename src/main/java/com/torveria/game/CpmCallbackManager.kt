/*
 * Sends cpm values and errors to every registered callback, in the order they were added. The
 * copy-on-write list lets a callback remove itself during a notify, and that notify still reaches
 * the list as it stood when it began.
 */
package com.torveria.game

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object CpmCallbackManager {
    interface CpmCallback {
        fun onCpm(cpm: Int, extra: JSONObject?)

        fun onError(code: Int, msg: String)
    }

    private val callbacks = CopyOnWriteArrayList<CpmCallback>()

    @JvmStatic
    fun getInstance() = this

    fun addCallback(callback: CpmCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: CpmCallback) {
        callbacks.remove(callback)
    }

    fun notifyCpm(cpm: Int, extra: JSONObject?) = callbacks.forEach { it.onCpm(cpm, extra) }

    fun notifyError(code: Int, msg: String) = callbacks.forEach { it.onError(code, msg) }
}
