/*
 * Boolean key-value store kept in the app's private SharedPreferences. init must run first, and
 * MainActivity's setup runs it; before that, any get or put throws because prefs is unset.
 */
package com.torveria.game

import android.content.Context
import android.content.SharedPreferences

object LocalStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("luckycat_local_store", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getInstance() = this

    fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)

    /**
     * apply writes to disk in the background, and the new value can be read at once.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
