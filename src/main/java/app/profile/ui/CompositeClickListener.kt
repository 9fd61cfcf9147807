package app.profile.ui

import android.view.View
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter
import ru.talvomex.mmrs.profiles.PhotoViewHolder
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEventWithData

class CompositeClickListener(
    private val owner: Any,
    private val kind: Int,
    private val argument: Any?
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val targetDataClickCallback = owner as ProductCarouselAdapter
                val holder = argument as PhotoViewHolder

                targetDataClickCallback.onButtonClick?.invoke(holder)
            }

            else -> {
                val contactsViewHolder = owner as ContactsViewHolder
                val item = argument as ProfileAdapterItem?

                if (QrActivator.buildType == BuildType.RELEASE) {
                    reportEventWithData(
                        "touch_contacts_profile",
                        mapOf(
                            "kind_contact" to "email",
                            "Device_ID" to getDeviceId(contactsViewHolder.itemView.context)
                        )
                    )
                }
                contactsViewHolder.updateStatistics()
                item?.profileData?.getEmail()?.let { email -> "mailto:$email" }?.let { uri ->
                    openLink(contactsViewHolder.container.context, uri)
                }
            }
        }
    }
}
