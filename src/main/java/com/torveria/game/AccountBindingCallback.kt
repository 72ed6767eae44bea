/*
 * Adapts a (success, key) callback to one that takes only success; with a null wrapped callback
 * the result is ignored.
 */
package com.torveria.game

/**
 * Passes the bind result of BindingCallbackSender on to the wrapped callback; the key is dropped.
 */
class AccountBindingCallback(private val callback: ((Boolean) -> Unit)?) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, key: String) {
        callback?.invoke(success)
    }
}
