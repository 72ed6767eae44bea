/*
 * True for a string that is neither null nor empty; whitespace counts as not empty.
 */
package com.torveria.game

object StringUtils {
    @JvmStatic
    fun isNotEmpty(str: String?): Boolean = !str.isNullOrEmpty()
}
