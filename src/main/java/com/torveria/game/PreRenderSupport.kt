/*
 * Pre-rendering counts as supported unless the prerender_supported setting is false.
 */
package com.torveria.game

import org.json.JSONObject

object PreRenderSupport {
    object Checker {
        fun isSupported(settings: JSONObject) = settings.optBoolean("prerender_supported", true)
    }
}
