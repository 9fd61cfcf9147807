package camera

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.profiles.ProfileDataResponse

/**
 * Shows the outcome of the debug panel's profiles request: the number of profiles, or the error.
 * The in-progress answer (internalStatus 0) is skipped.
 */
class LoaderResultHandler(private val activity: FragmentActivity) : (ProfileDataResponse?) -> Unit {
    override fun invoke(response: ProfileDataResponse?) {
        if (response == null || response.internalStatus == 0) return
        val text = response.error?.takeIf { it.isNotEmpty() } ?: "profiles: ${response.profiles?.size ?: 0}"
        Log.w("CameraAR-lrh", text)
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
