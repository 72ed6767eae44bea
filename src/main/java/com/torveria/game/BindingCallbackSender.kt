/*
 * Sends the binding report on a background task and delivers the outcome on the main thread.
 * reportBinding posts an empty JSON body to the binding URL. A JSON reply whose err_no is 0 counts
 * as success, and the callback gets that result together with the unchanged key.
 */
package com.torveria.game

import android.os.Handler
import android.os.Looper

import org.json.JSONException
import org.json.JSONObject

object BindingCallbackSender {
    const val BASE_URL = "https://reward-api.example"
    private const val BINDING_CALLBACK_URL = "https://reward-api.example/luckycat/open/v1/callback/binding"
    
    private val mainHandler = Handler(Looper.getMainLooper())

    fun reportBinding(key: String, callback: (Boolean, String) -> Unit) {
        TaskExecutor.execute {
            val json = JSONObject()
            val response = ConfigManager.getInstance().request(20480, BINDING_CALLBACK_URL, json)

            // A missing or empty response reports false through the final branch below, a body
            // that is not JSON through the failure branch.
            response?.takeIf { it.content.isNotEmpty() }?.let {
                val content = try { JSONObject(it.content) } catch (e: JSONException) { null }
                // optInt returns 0 when err_no is missing, so a JSON object without that field
                // counts as success, while a null content fails the comparison.
                if (content?.optInt("err_no") == 0) { //成功
                    mainHandler.post {
                        callback(true, key)
                    }
                } else { //失败
                    mainHandler.post {
                        callback(false, key)
                    }
                }
            } ?: mainHandler.post {
                callback(false, key)
            }
        }
    }
}
