// Stand-in for the web container SDK's banner ad callback.
package com.bytedance.ug.sdk.luckycat.impl.ad

import android.view.View

interface IBannerAdCallback {
    fun onSuccess(adView: View)

    fun onFail(errorCode: Int, errorMsg: String)
}
