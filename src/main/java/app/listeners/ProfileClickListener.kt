/*
 * Dispatches a click to one of nine behaviours by action number, casting the target to the type
 * each branch expects. Branches dismiss push messages and log their close, or open a product or
 * profile activity from a push. Others share a preview video, load the catalog for
 * DisplaySettings, or submit a rated upload through a lifecycle-scoped coroutine. The last ones
 * open a demo link, or report a demo event while reconfiguring the camera sheet. Push and review
 * events are sent only in release builds, while the share and demo events are sent in every build.
 */
package app.listeners

import android.content.Intent
import ru.talvomex.mmrs.R
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.activation.AppConstants
import app.activation.BuildType
import app.camera.EntityAdder
import camera.LoaderResultHandler
import app.camera.UploadPreviewHolder
import app.camera.UploadVideoContinuation
import ar.ui.InfoFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import app.profiles.BaseApi
import app.profiles.CatalogLoader
import app.profiles.CompanyProfileCache
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.view.RadialProgressBar
import ru.talvomex.mmrs.view.StarsView
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveLongVar
import app.camera.ui.ActivityLambda
import app.camera.ui.CameraBottomSheetDialog
import unnamed.NotificationEntities

class ProfileClickListener(
    val action: Int,
    val target: Any
): View.OnClickListener {

    override fun onClick(
        view: View?
    ) {
        when (action) {
            1 -> {
                val control = this.target as AnimatedControl
                AnimatedControl.handleClick(control, view)
            }

            2 -> {
                val activity: CameraActivity = this.target as CameraActivity
                activity.hideFeedbackHint()
            }

            3 -> {
                val setting = this.target as DisplaySettings
                // requireActivity throws if the fragment is not attached; both calls yield the
                // same activity.
                val activity = setting.requireActivity()
                val loaderActivity = setting.requireActivity()
                val loader = CatalogLoader(loaderActivity)
                val liveData = loader.result
                val handler = LoaderResultHandler(activity)
                // The observer is registered before run() and bound to the activity's lifecycle,
                // so it stops once the activity is destroyed.
                liveData.observe(activity, DisplaySettings.ResultObserver(handler))
                loader.run()
            }

            4 -> {
                val pushMessageView = this.target as PartialPushMessageViewHolder
                "partial_push_closed".saveLongVar(System.currentTimeMillis())
                // Dismissed right after the close time is stored; pushState is still read
                // afterwards for the event.
                pushMessageView.dismiss()
                val state = pushMessageView.pushState
                // An event is reported only when a push state exists and the build is release; the
                // dismissal happens either way.
                if (state != null && QrActivator.buildType == BuildType.RELEASE) {
                    val eventName = "close_push_partial_" + state.eventSuffix
                    val orderType = state.orderType.toString()
                    eventName.reportEvent(
                        mapOf(
                            Pair("order_type", orderType),
                            Pair("info_profile", state.profileInfo),
                            Pair("Device_ID", pushMessageView.itemView.context.getAppDeviceId())
                        )
                    )
                }
            }

            5 -> {
                val previewCaptureFragment = this.target as PreviewVideoCaptureFragment
                // The share is requested first, and the event that follows always names telegram,
                // in any build type.
                previewCaptureFragment.shareVideo(3)

                "preview_video_share".reportEvent(
                    mapOf(Pair("social", "telegram"))
                )
            }

            6 -> {
                val pushMessageView: ProfilePushMessageViewHolder = this.target as ProfilePushMessageViewHolder
                val itemView = pushMessageView.itemView

                if (QrActivator.buildType == BuildType.RELEASE) {
                    // A missing profile or email is reported as an empty string.
                    val email = pushMessageView.profile?.email ?: ""
                    "touch_push_profile".reportEvent(
                        mapOf(
                            Pair("info_profile", email),
                            Pair("Device_ID", itemView.context.getAppDeviceId())
                        )
                    )
                }

                val activity = itemView.context as? FragmentActivity
                // In an instant app a bottom sheet takes the place of navigation; otherwise an
                // explicit intent is built.
                if (activity != null && activity.isInstantApp) {
                    val manager = activity.supportFragmentManager
                    val transaction = manager.beginTransaction()
                    transaction.addToBackStack("ifvf")
                    CameraBottomSheetDialog().show(transaction, null)
                } else {
                    val intent = Intent()
                    val context2 = itemView.context
                    // Only a link type of "product" opens ProductActivity; a missing link, a null
                    // type or any other value such as "video" opens ProfileActivity.
                    val type = pushMessageView.profile?.notificationLink?.type ?: "profile"
                    val className: String
                    if (type == "product") {
                        var productId = 0
                        val linkId = pushMessageView.profile?.notificationLink?.id
                        // productId stays 0 when the link has no id, and that 0 is still put in
                        // the intent.
                        if (linkId != null) {
                            productId = linkId
                        }
                        intent.putExtra("productId", productId)
                        val notificationId = pushMessageView.profile?.notificationId
                        // The notification id and entity lookup are added only when the profile
                        // carries one; the same int goes to EntityAdder with productId and type.
                        if (notificationId != null) {
                            val intValue = notificationId.toInt()
                            intent.putExtra("notificationId", intValue)
                            NotificationEntities.fetchEntities { EntityAdder(intValue, productId, type)(it) }
                        }
                        className = "ru.talvomex.mmrs.profiles.ProductActivity"
                    } else {
                        className = "ru.talvomex.mmrs.profiles.ProfileActivity"
                    }
                    // The activity class is named by string; if it cannot be resolved,
                    // startActivity throws and the catch shows a localized toast instead.
                    intent.setClassName(context2, className)
                    // These extras go on for both targets; profileItem is null when there is no
                    // profile.
                    intent.putExtra("profileItem", pushMessageView.profile?.toJsonString())
                    intent.putExtra("from", "push_message")
                    try {
                        context2.startActivity(intent)
                    } catch (ex: Exception) {
                        Toast.makeText(
                            context2,
                            getLocalizedString("ActivityNotFoundException"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            7 -> {
                val holder = this.target as UploadPreviewHolder
                // Shared with the upload coroutine
                val stars = Ref.ObjectRef<Int?>()
                val container = holder.rootView
                val starsView = container.findViewById<StarsView?>(R.id.rating)
                if (starsView != null) {
                    stars.element = starsView.getSteppedValue()
                }
                // A null star value is reported as 0, and no event is sent without an email.
                if (QrActivator.buildType == BuildType.RELEASE) {
                    val email = holder.viewData?.profile?.email
                    if (email != null) {
                        "Submit_review_share".reportEvent(
                            mapOf(
                                Pair("info_profile", email),
                                Pair("stars", stars.element ?: 0),
                                Pair("Device_ID", container.context.getAppDeviceId())
                            )
                        )
                    }
                }
                val progressBar = container.findViewById<RadialProgressBar?>(R.id.loading_view)
                // The progress ring and its text are reset before the upload starts.
                if (progressBar != null) {
                    RadialProgressBar.updateProgress(progressBar, 0.0, true)
                }
                container.findViewById<TextView>(R.id.progress_text).text = ""
                val compatible = container.context as? FragmentActivity
                // The upload runs in the activity's lifecycleScope and is cancelled with it. A
                // context that is not a FragmentActivity skips the upload entirely.
                if (compatible != null) {
                    compatible.lifecycleScope.launch(
                        block = UploadVideoContinuation(compatible, null, stars, holder)
                    )
                }
            }

            8 -> {
                val fragment = this.target as InfoFragment
                val context = fragment.context
                if (context != null) {
                    // Instant apps get the _clip variant of the localized demo URL; a fragment
                    // with no context does nothing.
                    if (context.isInstantApp) {
                        getLocalizedString("demo_period2_url_clip").openLink(context)
                    } else {
                        getLocalizedString("demo_period2_url").openLink(context)
                    }
                }
            }

            else -> {
                // Any action outside 1 to 8, including 0, lands here.
                val sheet2 = this.target as CameraBottomSheetDialog

                val map = mapOf(Pair("from", "noapp"))

                // The demo event is sent before the sheet's dismiss action and state are changed.
                AppConstants.DEMO_EVENT.reportEvent(map)
                sheet2.dismissAction = ActivityLambda(sheet2)
                sheet2.bottomSheetBehavior?.state = 5
            }
        }
    }
}
