// Stand-in for the web container SDK's fetch error.
package com.bytedance.ug.sdk.luckycat.api.model

data class LuckyCatFetchError(val errorCode: Int, val errorMsg: String)
