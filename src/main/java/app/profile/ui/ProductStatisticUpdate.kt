/*
 * Sends view statistics for a ProductActivity. It first posts a product-viewed request. When a
 * notification id is present, it also posts a notification-open-link request carrying a signed
 * company id.
 */
package app.profile.ui

import android.util.Log
import activation.buildUrl
import ru.talvomex.mmrs.md5
import ru.talvomex.mmrs.postText
import ru.talvomex.mmrs.profiles.ProductActivity

fun statisticUpdate(activity: ProductActivity) {
    val urlProductViewed =
        buildUrl("product-viewed", "/web/api/v2/catalog") +
                "?id=" + activity.productId
    // A failure of the product-viewed post is logged and swallowed, so the notification post still
    // runs.
    try {
        postText(urlProductViewed, 10000)
    } catch (e: Exception) {
        Log.e(
            "CameraAR-appl",
            "POST \"$urlProductViewed\" error: ${e.localizedMessage}"
        )
    }

    activity.notificationId?.let {
        val urlNotificationOpenLink = buildUrl(
            "notification-open-link",
            "/web/api/v2/catalog"
        ) + "?id=" + activity.notificationId

        // The company id comes from the profile data, else the product data, else 0. For example,
        // id 42 gives {"company_id":42}.
        val data = "{\"company_id\":" +
                ((activity.profileData?.companyId
                    ?: activity.productData?.companyId
                    ?: 0).toString()) + "}"
        // The key is the md5 of the JSON followed by a fixed suffix.
        val key = (data + "SECRET_KEY_PLACEHOLDER").md5()
        val urlContentWithoutUnit =
            "data=$data&key=$key"
        // Unlike the first post, exceptions from this one are not caught and reach the caller.
        postText(urlNotificationOpenLink, 10000, urlContentWithoutUnit)
    }
}
