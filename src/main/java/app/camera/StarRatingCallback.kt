/*
 * Called on each rating change. It always refreshes the holder's rating button. Only changes made
 * by the user in release builds are reported, with the star count, profile email and device id.
 * toInt truncates the rating, so 3.5 is reported as 3 stars.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId

class StarRatingCallback(
    val owner: UploadPreviewHolder
) : (Float, Boolean) -> Unit {
    override fun invoke(rating: Float, fromUser: Boolean) {
        val holder = owner
        holder.updateRatingButton()
        if (fromUser && QrActivator.buildType === BuildType.RELEASE) {
            val viewData = holder.viewData
            if (viewData != null) {
                val profile = viewData.profile
                if (profile != null) {
                    val email = profile.email
                    // No event is sent when viewData, profile or email is null.
                    if (email != null) {
                        val profilePair = Pair("info_profile", email)
                        val stars = Pair("stars", rating.toInt())
                        val context = holder.rootView.context
                        val deviceId = context.getAppDeviceId()
                        "choice_of_stars_share".reportEvent(mapOf(profilePair, stars, Pair("Device_ID", deviceId)))
                    }
                }
            }
        }
    }
}
