/*
 * Pre-rendering is on unless the prerender_enable setting is false.
 */
package com.torveria.game

object FeatureSwitches {
    fun isPreRenderEnabled() = ConfigManager.getInstance().getSettings().optBoolean("prerender_enable", true)
}
