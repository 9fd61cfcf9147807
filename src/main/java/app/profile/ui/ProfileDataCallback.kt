/*
 * Handles a profile data response for ProductActivity. Status 1 stores the profile and unlocks the
 * screen. Status 3 shows an error dialog whose callback runs ProductActivitySecondCallback. Status
 * 0 and any other value are ignored.
 */
package app.profile.ui

import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.profiles.ProductActivity
import ru.talvomex.mmrs.profiles.ProductActivitySecondCallback
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.DialogManager

class ProfileDataCallback(private val activity: ProductActivity) :
    (ProfileDataResponse) -> Unit {

    override fun invoke(profileDataResponse: ProfileDataResponse) {
        when (profileDataResponse.internalStatus) {
            0 -> return
            1 -> {
                // The profile is stored before unlocking, so the unlocked screen sees it.
                activity.profileData = profileDataResponse.profile
                activity.unlockScreen()
            }

            3 -> {
                // The error is shown through toString(), so a null error displays as "null".
                DialogManager.showDialog(
                    DialogManager(activity),
                    0,
                    title = getLocalizedString("error"),
                    message = profileDataResponse.error.toString(),
                    callback = { ProductActivitySecondCallback(activity)() },
                )
            }

            else -> Unit
        }
    }
}
