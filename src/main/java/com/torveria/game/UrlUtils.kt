/*
 * Adds query params through Uri.Builder, which encodes each key and value and keeps the params
 * already there.
 */
package com.torveria.game

import android.net.Uri

object UrlUtils {
    /** The url with the params added to its query, e.g. a?x=1 with b=2 gives a?x=1&b=2. */
    fun appendParams(url: String, params: Map<String, String>): String =
        Uri.parse(url).buildUpon().apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }.build().toString()
}
