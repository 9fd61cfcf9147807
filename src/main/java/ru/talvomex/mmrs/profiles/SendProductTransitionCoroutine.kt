/*
 * Sends a POST to a product-transition address built for the given id, and logs the URL with
 * either the response text or the thrown exception. Any Exception is caught and logged, so a
 * failed request never reaches the caller.
 */
package ru.talvomex.mmrs.profiles

import android.util.Log
import activation.buildUrl
import ru.talvomex.mmrs.postText

fun sendProductTransition(id: Int) {
    // id is an Int, so the query value is only digits and an optional minus sign.
    val url = buildUrl("product-transition?id=${id}", "/web/api/v2/catalog")

    try {
        val result = postText(url)

        Log.w(
            "CameraAR-pipvh",

            "POST \"$url\""
                    + '\n' +
                    result
        )
    } catch(ex: Exception) {
        Log.e(
            "CameraAR-pipvh",
            "POST \"$url\""
                    + '\n' +
                    ex
        )
    }
}
