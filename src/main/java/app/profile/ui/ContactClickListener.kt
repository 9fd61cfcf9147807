/*
 * Each click is dispatched by the kind fixed at construction. Owner and payload are cast to the
 * types that branch expects, so a listener built with a mismatched pair throws ClassCastException
 * only when clicked. The phone and WhatsApp branches run in the same order: RELEASE-only
 * analytics, then updateStatistics on the holder, then the null checks. Because of that order,
 * statistics are updated even when nothing gets opened. The cooperation branch saves the close
 * time before it starts the fade, and the last branch hands the click to the item holder.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import app.activation.BuildType
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveLongVar
import ru.talvomex.mmrs.profiles.ProfilesActivity
import ru.talvomex.mmrs.profiles.ProfilesItemViewHolder

/**
 * `View.OnClickListener` с несколькими действиями, выбираемыми по `kind`:
 *   • 0 — клик по телефону: owner=[ContactsViewHolder],
 *     payload=[ProfileAdapterItem]: событие (в RELEASE),
 *     `updateStatistics`, открытие tel://-ссылки.
 *   • 1 — клик по WhatsApp: owner=[ContactsViewHolder],
 *     payload=ссылка или номер [String]: событие (в RELEASE),
 *     `updateStatistics`, открытие ссылки или wa.me.
 *   • 2 — закрытие блока сотрудничества: owner=[ProfilesActivity],
 *     payload=контейнер [ViewGroup]: событие `close_push_cooperation`
 *     (в RELEASE), сохранение времени в `business_closed`, анимация скрытия.
 *   • иначе — клик по элементу списка: owner=[ProfilesAdapter],
 *     payload=[ProfilesItemViewHolder]: `onItemClick` с профилем по позиции.
 */
public class ContactClickListener(
    private val owner: Any,
    private val kind: Int,
    private val payload: Any?,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Owner is cast as non-null here, while payload may be null; a null item is
                // handled further down, not by this cast.
                val profileHolder = owner as ContactsViewHolder
                val item = payload as ProfileAdapterItem?
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_contacts_profile".reportEvent(mapOf(
                            "kind_contact" to "phone",
                            "Device_ID" to profileHolder.itemView.context.getAppDeviceId(),
                        ),
                    )
                }
                profileHolder.updateStatistics()
                val phone = item?.profileData?.phone?.let { "tel://$it" } ?: return
                phone.openLink(profileHolder.container.context)
                return
            }

            1 -> {
                val messengerHolder = owner as ContactsViewHolder
                val link = payload as String?
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_contacts_profile".reportEvent(mapOf(
                            "kind_contact" to "whatsapp",
                            "Device_ID" to messengerHolder.itemView.context.getAppDeviceId(),
                        ),
                    )
                }
                messengerHolder.updateStatistics()
                if (link == null) return
                val url = if (link.contains("://")) link
                    else "https://wa.me/$link"
                url.openLink(messengerHolder.container.context)
                return
            }

            2 -> {
                val act = owner as ProfilesActivity
                // Payload is cast to a non-null ViewGroup, so a null payload throws here, before
                // the event is reported or the timestamp is saved.
                val container = payload as ViewGroup
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "close_push_cooperation".reportEvent(mapOf("Device_ID" to act.getAppDeviceId()),
                    )
                }
                "business_closed".saveLongVar(System.currentTimeMillis())
                // The 100 ms fade to zero alpha and 0.9 scale starts after the timestamp is saved;
                // ViewActionRunnable with argument 1 runs only once the animation ends.
                container.animate()
                    .alpha(0f)
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(100)
                    .withEndAction(ViewActionRunnable(container, 1))
                return
            }

            else -> {
                val profilesAdapter = owner as ProfilesAdapter
                val carrier = payload as ProfilesItemViewHolder
                // getOrNull turns an unbound position (-1) or an index past the end of items into
                // a null profile instead of throwing.
                carrier.onItemClick(
                    profilesAdapter.items.getOrNull(carrier.bindingAdapterPosition),
                    0,
                )
                return
            }
        }
    }
}
