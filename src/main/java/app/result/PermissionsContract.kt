/*
 * Requests a set of runtime permissions and reports each one's grant as a Boolean keyed by
 * permission name. getSynchronousResult answers without launching when the list is empty or every
 * permission is already granted, and returns null otherwise. In that case createIntent packs the
 * names into a request Intent, and parseResult reads the names and grant codes back from the
 * returned extras.
 */
package app.result

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat.checkSelfPermission
import java.io.Serializable

class PermissionsContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: ComponentActivity, input: Array<String>): Intent {
        return Intent(ACTION_REQUEST_PERMISSIONS)
            .putExtra(EXTRA_PERMISSIONS, input)
    }

    override fun getSynchronousResult(
        context: ComponentActivity,
        input: Array<String>
    ): SyncResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            return SyncResult(emptyMap<String, Boolean>() as Serializable)
        }
        // No request is needed when every permission is already granted
        val allGranted = input.all {
            checkSelfPermission(context, it) == PERMISSION_GRANTED
        }
        return if (allGranted) {
            SyncResult(input.associate { it to true } as Serializable)
        } else {
            null
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A cancelled or failed request, or a result whose extras lack either array, yields an
        // empty map rather than a set of denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()

        val statuses = intent?.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantState = intent?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
        if (grantState == null || statuses == null) return emptyMap()

        val result = List(grantState.size) { grantState[it] == PERMISSION_GRANTED }
        val statusesList = statuses.filterNotNull()
        // Names and grant flags are paired by position, and zip stops at the shorter list; for
        // example, names [CAMERA, RECORD_AUDIO] with codes [0, -1] give CAMERA true and
        // RECORD_AUDIO false.
        return statusesList.zip(result).toMap()
    }

    companion object {
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
    }
}
