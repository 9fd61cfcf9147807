/*
 * Every 100 ms reads name, phone, email and city from a map passed to "PULL_SIGNAL".setValue and
 * copies them into holder.info. It then revalidates them with isValid and enables or disables view
 * to match, until its scope stops being active.
 */
package app.profile.ui

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.setValue

internal class InputFieldsPoller(
    private val holder: OrderButtonViewHolder,
    private val view: View
) {
    internal suspend fun poll(scope: CoroutineScope) {

        if (!scope.isActive)
            return

        delay(100L)

        while (true) {

            val params = LinkedHashMap<String, String>()
            "PULL_SIGNAL".setValue(params)

            // Missing keys become empty strings; an empty name always fails isValid.
            holder.info.name = params["name"] ?: ""
            holder.info.phone = params["phone"] ?: ""
            holder.info.email = params["email"] ?: ""
            holder.info.city = params["city"] ?: ""
            val isOKAY = holder.isValid(null)

            view.isEnabled = isOKAY

            if (!scope.isActive)
                return

            // delay also ends the loop by throwing CancellationException when the job is
            // cancelled.
            delay(100L)
        }
    }
}
