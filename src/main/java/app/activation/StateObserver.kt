/*
 * Copies each observed value into the activity's pendingExtra, overwriting whatever it held
 * before.
 */
package app.activation

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.NotificationPermissionActivity

class StateObserver(private val activity: NotificationPermissionActivity) : Observer<Any> {
    override fun onChanged(t: Any) {
        activity.pendingExtra = t
    }
}
