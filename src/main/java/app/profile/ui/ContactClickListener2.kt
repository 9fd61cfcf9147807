package app.profile.ui

import android.view.View
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEventWithData

class ContactClickListener2(
    private val holder: ContactsViewHolder,
    private val item: ProfileAdapterItem?
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (QrActivator.buildType == BuildType.RELEASE) {
            reportEventWithData("touch_contacts_profile", mapOf("kind_contact" to "email", "Device_ID" to getDeviceId(holder.itemView.context)))
        }

        holder.updateStatistics()

        val email = item?.profileData?.getEmail()
        // Without an email the tap still reports the event and posts statistics, then returns
        // before opening any link.
        val link = email?.let { "mailto:$it" } ?: return
        openLink(holder.container.context, link)
    }
}
