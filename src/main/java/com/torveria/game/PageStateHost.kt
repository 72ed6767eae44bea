package com.torveria.game

import android.app.Activity

/**
 * Exposes a page's host activity, its loaded and ready state, its start time and a close hook.
 */
interface PageStateHost {

    val hostActivity: Activity?

    fun isLoaded():Boolean

    fun isReady():Boolean

    fun setStartTime(startTime: Long)

    fun onPageClosed()
}
