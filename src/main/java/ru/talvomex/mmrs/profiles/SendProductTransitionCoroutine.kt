package ru.talvomex.mmrs.profiles

import android.util.Log
import activation.ActivationUrlBuilder
import ru.talvomex.mmrs.postTextNoBody

/**
 * Any Exception from the request is logged and not rethrown, so the caller gets neither a result
 * nor a failure.
 */
fun sendProductTransition(id: Int) {
    val url = ActivationUrlBuilder.buildUrl("product-transition?id=${id}", "/web/api/v2/catalog")

    try {
        val result = postTextNoBody(url)

        Log.w(
            "CameraAR-pipvh",

            "POST \"$url\""
                    + '\n' +
                    result
        )
    } catch(ex: Exception) {
        // The failing URL is logged together with the exception text.
        Log.e(
            "CameraAR-pipvh",
            "POST \"$url\""
                    + '\n' +
                    ex
        )
    }
}
