/*
 * Click listener that reads owner and argument differently per kind. Kind 0 passes the
 * PhotoViewHolder to the carousel adapter's onButtonClick. Any other kind reports an email-contact
 * event in release builds only, then updates the contact statistics and opens a mailto link.
 */
package app.profile.ui

import android.view.View
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter
import ru.talvomex.mmrs.profiles.PhotoViewHolder
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent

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

                // onButtonClick is nullable, and when it is unset the click does nothing.
                targetDataClickCallback.onButtonClick?.invoke(holder)
            }

            else -> {
                val contactsViewHolder = owner as ContactsViewHolder
                // item may be null, and then only the event and statistics steps run.
                val item = argument as ProfileAdapterItem?

                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_contacts_profile".reportEvent(mapOf(
                            "kind_contact" to "email",
                            "Device_ID" to contactsViewHolder.itemView.context.getAppDeviceId()
                        )
                    )
                }
                contactsViewHolder.updateStatistics()
                // Builds a mailto: URI from the profile email and opens it with the container's
                // context. A null item, profile or email opens nothing.
                item?.profileData?.email?.let { email -> "mailto:$email" }?.let { uri ->
                    uri.openLink(contactsViewHolder.container.context)
                }
            }
        }
    }
}
