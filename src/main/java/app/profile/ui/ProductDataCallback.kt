/*
 * Handles a product data response for ProductActivity by internalStatus. Status 1 stores the
 * product, adds a notification entity when the activity has a notification id, and unlocks the
 * screen. Status 3 shows an error dialog whose callback runs ProductActivityFirstCallback. Status
 * 0 and any other value do nothing.
 */
package app.profile.ui

import ru.talvomex.mmrs.profiles.ProductActivity
import ru.talvomex.mmrs.profiles.ProductActivityFirstCallback
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.DialogManager
import unnamed.NotificationEntity
import unnamed.ProductDataResponse

class ProductDataCallback(private val activity: ProductActivity) :
    (ProductDataResponse) -> Unit {

    override fun invoke(productDataResponse: ProductDataResponse) {
        when (productDataResponse.internalStatus) {
            0 -> return
            1 -> {
                activity.productData = productDataResponse.product

                // No notification is attached if notificationId is null or the stored productData
                // is null. Its timestamp is the current time in milliseconds.
                activity.notificationId?.toInt()?.let { id ->
                    activity.productData?.notification =
                        NotificationEntity(id).apply {
                            timestamp = System.currentTimeMillis()
                        }
                }

                // The screen is unlocked only after the product and notification are set.
                activity.unlockScreen()
            }

            3 -> {
                // The error is shown through toString(), so a null error displays as "null".
                DialogManager.showDialog(
                    DialogManager(activity),
                    0,
                    title = getLocalizedString("error"),
                    message = productDataResponse.error.toString(),
                    callback = { ProductActivityFirstCallback(activity)() },
                )
            }

            else -> Unit
        }
    }
}
