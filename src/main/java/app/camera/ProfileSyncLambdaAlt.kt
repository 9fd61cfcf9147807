/*
 * Turns a profile data response into either a sync event or an error dialog: with bit 0 of status
 * set and no error text, the response is serialized back to JSON and posted under "profiles" on
 * PROFILES_SYNC_EVENT; otherwise the error is shown.
 */
package app.camera

import androidx.fragment.app.FragmentActivity
import app.activation.AppConstants
import app.profiles.JsonHolder
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.postValue

class ProfileSyncLambdaAlt(val fragment: FragmentActivity) : Function1<ProfileDataResponse, Unit> {
    override fun invoke(response: ProfileDataResponse) {
        // Only odd status values go on, so status 1 is handled, while 0, 4 or a missing status is
        // ignored silently.
        if (((response.status ?: 0) and 1) == 1) {
            val error = response.error
            if (error == null || error.length == 0) {
                val payload = mapOf(Pair("profiles", JsonHolder.json.encodeToString(ProfileDataResponse.Companion.serializer(), response)))
                AppConstants.PROFILES_SYNC_EVENT.postValue(payload)
            } else {
                DialogManager.showDialog(DialogManager(this.fragment), 0, "Error", error)
            }
        }
    }
}
