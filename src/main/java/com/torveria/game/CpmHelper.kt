/*
 * Reads the cpm from a JSON answer; a return_value of "12.5" is not an int and gives 0.
 */
package com.torveria.game

import org.json.JSONObject

object CpmHelper {
    /** The int in "return_value", or 0 when it isn't one. */
    fun parseCpm(json: JSONObject): Int = json.optString("return_value").toIntOrNull() ?: 0
}
