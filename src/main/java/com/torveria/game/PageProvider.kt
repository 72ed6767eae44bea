/*
 * Supplies a page for a page key, or null when it has none.
 */
package com.torveria.game

fun interface PageProvider {
    fun providePage(page: Int): NativeRenderManager?
}
