package app.profile.ui

import android.util.Log
import activation.ActivationUrlBuilder
import ru.talvomex.mmrs.md5Hex
import ru.talvomex.mmrs.postTextNoBody
import ru.talvomex.mmrs.profiles.ProductActivity

fun statisticUpdate(activity: ProductActivity) {
    val urlProductViewed =
        ActivationUrlBuilder.buildUrl("product-viewed", "/web/api/v2/catalog") +
                "?id=" + activity.productId
    try {
        postTextNoBody(urlProductViewed, 10000)
    } catch (e: Exception) {
        Log.e(
            "CameraAR-appl",
            "POST \"$urlProductViewed\" error: ${e.localizedMessage}"
        )
    }

    activity.notificationId?.let {
        val urlNotificationOpenLink = ActivationUrlBuilder.buildUrl(
            "notification-open-link",
            "/web/api/v2/catalog"
        ) + "?id=" + activity.notificationId

        val data = "{\"company_id\":" +
                ((activity.profileData?.companyId
                    ?: activity.productData?.companyId
                    ?: 0).toString()) + "}"
        val key = (data + "SECRET_KEY_PLACEHOLDER").md5Hex()
        val urlContentWithoutUnit =
            "data=$data&key=$key"
        postTextNoBody(urlNotificationOpenLink, 10000, urlContentWithoutUnit)
    }
}
