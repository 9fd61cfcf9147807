package app.listeners

import android.view.View
import androidx.fragment.app.a_2
import androidx.fragment.app.v_2
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.c_2
import app.activation.BuildType
import app.camera.OpenProfileCoroutine
import app.camera.UploadPreviewHolder
import ar.ui.InfoFragment
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.reportEventWithData
import app.camera.ui.CameraBottomSheetDialog
import app.camera.ui.EventLogLambda

/**
 * Same action-multiplexed pattern as ProfileClickListener. Actions 0 and 2 do the same work as its
 * actions 0 and 1.
 */
class ActionClickListener(
    val action: Int,
    val target: Any
): View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                c_2.a(this.target as c_2)
            }
            1 -> {
                val listener = this.target as c_2.f_2
                val position = listener.c()
                val controlView = listener.`this$0`
                val settingsButton = controlView.z
                // Positions 0 and 1 pass g or i with z as the second argument, and z must be
                // non-null there or !! throws. Any other position dismisses k.
                if (position == 0) {
                    controlView.e(controlView.g, settingsButton!!)
                } else if (position == 1) {
                    controlView.e(controlView.i, settingsButton!!)
                } else {
                    controlView.k.dismiss()
                }
            }
            2 -> {
                val control = this.target as AnimatedControl
                AnimatedControl.handleClick(control, view)
            }
            3 -> {
                val v = this.target as PartialPushMessageViewHolder
                val state = v.pushState
                // Without a push state the click does nothing, not even analytics.
                if (state != null) {
                    val itemView = v.itemView
                    if (QrActivator.buildType == BuildType.RELEASE) {
                        val eventName = "touch_push_partial_" + state.eventSuffix
                        val orderType = state.orderType.toString()
                        reportEventWithData(
                            eventName,
                            mapOf(
                                Pair("order_type", orderType),
                                Pair("info_profile", state.profileInfo),
                                Pair("Device_ID", getDeviceId(itemView.context))
                            )
                        )
                    }
                    val activity = itemView.context as? v_2
                    // An instant app shows the bottom sheet; otherwise the details are expanded in
                    // place.
                    if (activity != null && isInstantApp(activity)) {
                        val manager = activity.p()
                        val adapter = a_2(manager)
                        adapter.c("ifvf")
                        CameraBottomSheetDialog().show(adapter)
                    } else {
                        v.showDetails(true)
                    }
                }
            }
            4 -> {
                val viewData: UploadPreviewHolder = this.target as UploadPreviewHolder
                val data = viewData.viewData
                // Both viewData and its profile are required; if either is null the click is
                // ignored.
                if (data != null) {
                    val profileData = data.profile
                    if (profileData != null) {
                        val profile = profileData.toJsonString()
                        val context = viewData.container.context as? v_2
                        if (context != null) {
                            // The profile JSON is built before launch. The coroutine is tied to
                            // the activity's lifecycle and is skipped if the context is not a v_2.
                            context.lifecycleScope.launch(
                                block = OpenProfileCoroutine(view, viewData, profile, null)
                            )
                        }
                    }
                }
            }
            5 -> {
                val fragment = this.target as InfoFragment

                // wasShown lives on the companion, so it is shared by every InfoFragment instance.
                InfoFragment.wasShown = true
                fragment.hideButton()

                val fragmentTransaction = a_2(fragment.l())
                fragmentTransaction.f(
                    2130772012,
                    2130772013,
                    2130772012,
                    2130772013
                )
                fragmentTransaction.k(fragment)
                fragmentTransaction.h(false)
            }
            else -> {
                val dialog = this.target as CameraBottomSheetDialog
                // Unlike ProfileClickListener's final branch, no analytics event is logged here
                // before the sheet is updated.
                dialog.dismissAction = EventLogLambda
                dialog.bottomSheetBehavior?.D(5)
            }
        }
    }
}
