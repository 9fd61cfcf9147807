/*
 * Routes clicks from profile rows by the kind given at construction, and casts target to the type
 * that kind needs: a back row, a feedback row, any profile row with product data, or, for every
 * other kind, a ProfilesActivity. A target of the wrong type throws ClassCastException on click.
 * Analytics events are sent only in release builds. The feedback path keeps a shared in-progress
 * flag so that only one feedback coroutine runs at a time.
 */
package app.profile.ui

import android.view.View
import androidx.fragment.app.FragmentActivity
import app.activation.BuildType
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.profiles.ProfileItemFeedbackViewHolder
import ru.talvomex.mmrs.profiles.ProfilesActivity
import ru.talvomex.mmrs.profiles.sendProductTransition
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.vibrate

internal class ClickHandler2(private val kind: Int, private val target: Any) : View.OnClickListener {
    companion object {
        internal const val BACK_BUTTON = 0
        internal const val FEEDBACK_BUTTON = 2

        internal const val RECOMMENDATION_LINK_BUTTON = 1
    }

    override fun onClick(p0: View?) {
        when(kind) {
            BACK_BUTTON -> {
                val holder = target as BackPressViewHolder
                holder.backCallback.handleOnBackPressed()
            }
            FEEDBACK_BUTTON -> {
                val holder = target as FeedbackViewHolder
                // This shared flag blocks repeated sends while one is in progress. It is set here,
                // and cleared when the feedback coroutine ends or cannot start.
                if (!ProfileItemFeedbackViewHolder.isFeedbackSending) {
                    ProfileItemFeedbackViewHolder.isFeedbackSending = true
                    holder.container.context?.vibrate(50L)

                    // Items without an email send no event, but the vibration, animation and send
                    // still happen.
                    if(QrActivator.buildType == BuildType.RELEASE)
                        holder.item?.profileData?.email?.let {
                            "add_feedback_profile".reportEvent(mapOf(
                                    ("info_profile" to it),
                                    ("Device_ID" to holder.container.context.getAppDeviceId())
                                )
                            )
                        }

                    // Shrinks the row to 95% and scales it back to full size over 300 ms as press
                    // feedback.
                    holder.container.scaleX = 0.95f
                    holder.container.scaleY = 0.95f
                    holder.container.animate()
                        ?.scaleX(1.0f)
                        ?.scaleY(1.0f)
                        ?.setDuration(300L)
                        ?.setInterpolator(EaseInterpolator(Ease.QUINT_OUT))
                        ?.start()
                    (holder.container.context as? FragmentActivity)?.let { activity ->
                        activity.lifecycleScope.launch {
                            // Runs in the activity's lifecycle scope, so it is cancelled with the
                            // activity; invokeOnCompletion clears the flag after a normal end, a
                            // failure or a cancellation alike.
                            holder.openFeedbackCoroutine()
                        }.invokeOnCompletion { ProfileItemFeedbackViewHolder.isFeedbackSending = false }
                    } ?: run { ProfileItemFeedbackViewHolder.isFeedbackSending = false }
                }
            }
            RECOMMENDATION_LINK_BUTTON -> {
                val holder = target as BaseProfileHolder
                holder.item?.productData?.let { product ->
                    with(product) {
                        // Reports the transition on a new IO scope tied to no lifecycle, so it
                        // keeps running after the screen closes and runs alongside opening the
                        // link.
                        CoroutineScope(Dispatchers.IO).launch {
                            sendProductTransition(productId)
                        }
                        val link = marketplaceLink

                        // A null marketplace or link is reported as an empty string.
                        if (QrActivator.buildType == BuildType.RELEASE) {
                            "marketplace_clicks".reportEvent(mapOf(
                                    ("marketplace" to (marketplace ?: "")),
                                    ("from" to "product"),
                                    ("link" to (link ?: ""))
                                )
                            )
                        }

                        // Without a link, the click only sends the transition and, in release
                        // builds, the event.
                        if (link != null) {
                            link.openLink(holder.itemView.context)
                        }
                    }
                }
            }
            else -> {
                // Reached for any kind other than 0, 1 or 2, so target must then be a
                // ProfilesActivity.
                val activity = target as ProfilesActivity
                if (QrActivator.buildType == BuildType.RELEASE) {
                    "touch_push_cooperation".reportEvent(mapOf(
                            ("Device_ID" to activity.getAppDeviceId())
                        )
                    )
                }
                // Opens the link held under the localized string key photographer_url_catalog.
                getLocalizedString("photographer_url_catalog").openLink(activity)
            }
        }
    }
}
