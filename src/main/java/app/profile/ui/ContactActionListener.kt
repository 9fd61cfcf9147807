package app.profile.ui

import android.view.View
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent

/**
 * `View.OnClickListener` контактов [ContactsViewHolder] с двумя ветками:
 *   • kind=0 — клик по телефону: переход по tel://-ссылке, если у
 *     элемента есть профиль с телефоном.
 *   • иначе — Telegram: `@имя` и имя без схемы открываются через t.me,
 *     ссылка со схемой — как есть.
 *
 * Обе ветки сначала отправляют событие (в RELEASE) и вызывают
 * `updateStatistics`.
 */
public class ContactActionListener(
    private val owner: ContactsViewHolder,
    private val payload: Any?,
    private val kind: Int,
) : View.OnClickListener {
    /**
     * Any kind other than 0 is treated as Telegram and needs a String or null payload.
     */
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val item = payload as ProfileAdapterItem?
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_contacts_profile".reportEvent(mapOf(
                            "kind_contact" to "phone",
                            "Device_ID" to owner.itemView.context.getAppDeviceId(),
                        ),
                    )
                }
                // Statistics update before the phone check, so a tap without a phone still counts.
                owner.updateStatistics()
                val phone = item?.profileData?.phone?.let { "tel://$it" } ?: return
                phone.openLink(owner.container.context)
                return
            }

            else -> {
                val telegramLink = payload as String?
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_contacts_profile".reportEvent(mapOf(
                            "kind_contact" to "telegram",
                            "Device_ID" to owner.itemView.context.getAppDeviceId(),
                        ),
                    )
                }
                owner.updateStatistics()
                // A null link counts the tap but opens nothing.
                if (telegramLink == null) return
                val url =
                    if (telegramLink.startsWith("@", false)) {
                        "https://t.me/${telegramLink.substring(1)}"
                    } else if (telegramLink.contains("://")) {
                        telegramLink
                    } else {
                        "https://t.me/$telegramLink"
                    }
                url.openLink(owner.container.context)
                return
            }
        }
    }
}
