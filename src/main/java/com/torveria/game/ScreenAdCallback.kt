/*
 * Receives a screen ad's outcome: either the rendered view or a failure with no details.
 */
package com.torveria.game

import android.view.View

interface ScreenAdCallback {
    fun onAdLoaded(adView: View)

    fun onAdFailed()
}
