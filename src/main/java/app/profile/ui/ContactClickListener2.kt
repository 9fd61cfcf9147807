/*
 * Handles a tap on the email-only contact row. In release builds it reports an event, then it
 * sends the view statistic through the holder, and finally it opens a mailto link for the profile
 * email.
 */
package app.profile.ui

import android.view.View
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent

class ContactClickListener2(
    private val holder: ContactsViewHolder,
    private val item: ProfileAdapterItem?
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (QrActivator.buildType == BuildType.RELEASE) {
            "touch_contacts_profile".reportEvent(mapOf("kind_contact" to "email", "Device_ID" to holder.itemView.context.getAppDeviceId()))
        }

        holder.updateStatistics()

        val email = item?.profileData?.email
        // When there is no email, nothing is opened.
        val link = email?.let { "mailto:$it" } ?: return
        link.openLink(holder.container.context)
    }
}
