/*
 * Action that launches the owner's permission launcher for POST_NOTIFICATIONS; the launcher's
 * registered callback receives the result.
 */
package app.activation

import android.Manifest
import ru.talvomex.mmrs.NotificationPermissionActivity

class NotificationPermissionRequest(private val owner: NotificationPermissionActivity) : () -> Unit {
    override fun invoke() {
        owner.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
