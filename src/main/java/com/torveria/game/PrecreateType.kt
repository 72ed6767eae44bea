/*
 * Switches read from settings; PRECREATE is off unless webview_precreate_enable is true.
 */
package com.torveria.game

enum class PrecreateType(private val settingKey: String) {
    PRECREATE("webview_precreate_enable");

    fun isEnabled() = ConfigManager.getInstance().getSettings().optBoolean(settingKey, false)
}
