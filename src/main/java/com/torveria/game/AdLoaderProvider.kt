/*
 * Registering a rit again replaces its loader, and an unknown rit gives null; the map is
 * concurrent.
 */
package com.torveria.game

import java.util.concurrent.ConcurrentHashMap

/** The screen ad loaders by rit. */
object AdLoaderProvider {
    private val loaders = ConcurrentHashMap<String, AdLoader>()

    fun register(rit: String, loader: AdLoader) {
        loaders[rit] = loader
    }

    fun getLoader(rit: String): AdLoader? = loaders[rit]
}
