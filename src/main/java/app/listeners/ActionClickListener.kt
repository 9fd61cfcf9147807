/*
 * Dispatches a click to one of five behaviours chosen by the action number fixed at construction,
 * casting the untyped target to the type that branch needs; a target of the wrong type throws
 * ClassCastException at click time. The push branch reports analytics only in release builds. It
 * then either opens a bottom sheet in an instant app or falls back to the holder's own details
 * view. Other branches launch a profile coroutine on the activity's lifecycle scope, remove an
 * InfoFragment with fade animations, or reconfigure a CameraBottomSheetDialog.
 */
package app.listeners

import android.view.View
import ru.talvomex.mmrs.R
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.activation.BuildType
import app.camera.OpenProfileCoroutine
import app.camera.UploadPreviewHolder
import ar.ui.InfoFragment
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.reportEvent
import app.camera.ui.CameraBottomSheetDialog
import app.camera.ui.EventLogLambda

/**
 * Same action-multiplexed pattern as ProfileClickListener. Action 2 does the same work as its
 * action 1 (the media3 player-control actions, library-internal, are gone).
 */
class ActionClickListener(
    val action: Int,
    val target: Any
): View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            2 -> {
                // Both the control and the possibly null clicked view go to the class-level
                // handler on AnimatedControl.
                val control = this.target as AnimatedControl
                AnimatedControl.handleClick(control, view)
            }
            3 -> {
                val v = this.target as PartialPushMessageViewHolder
                val state = v.pushState
                // Without a push state the click is ignored entirely: no event, no dialog, no
                // details.
                if (state != null) {
                    val itemView = v.itemView
                    if (QrActivator.buildType == BuildType.RELEASE) {
                        // For an eventSuffix of "a" the event name becomes "touch_push_partial_a".
                        val eventName = "touch_push_partial_" + state.eventSuffix
                        val orderType = state.orderType.toString()
                        eventName.reportEvent(
                            mapOf(
                                Pair("order_type", orderType),
                                Pair("info_profile", state.profileInfo),
                                Pair("Device_ID", itemView.context.getAppDeviceId())
                            )
                        )
                    }
                    val activity = itemView.context as? FragmentActivity
                    // A context that is not a FragmentActivity, or an app that is not instant,
                    // falls through to showDetails(true).
                    if (activity != null && activity.isInstantApp) {
                        val manager = activity.supportFragmentManager
                        val adapter = manager.beginTransaction()
                        // The dialog is shown through this transaction, so the back-stack entry
                        // lets Back remove it again.
                        adapter.addToBackStack("ifvf")
                        CameraBottomSheetDialog().show(adapter, null)
                    } else {
                        v.showDetails(true)
                    }
                }
            }
            4 -> {
                val viewData: UploadPreviewHolder = this.target as UploadPreviewHolder
                val data = viewData.viewData
                // Missing view data or a missing profile makes the click a no-op.
                if (data != null) {
                    val profileData = data.profile
                    if (profileData != null) {
                        val profile = profileData.toJsonString()
                        val context = viewData.rootView.context as? FragmentActivity
                        if (context != null) {
                            // The profile JSON is built before launch. The coroutine is tied to
                            // the activity's lifecycle and is skipped if the context is not a FragmentActivity.
                            context.lifecycleScope.launch(
                                block = OpenProfileCoroutine(view, viewData, profile, null)
                            )
                        }
                    }
                }
            }
            5 -> {
                val fragment = this.target as InfoFragment

                // The flag lives on InfoFragment's class, so it outlives this instance once the
                // fragment is removed.
                InfoFragment.wasShown = true
                fragment.hideButton()

                val fragmentTransaction = fragment.parentFragmentManager.beginTransaction()
                // The four animations are enter, exit, pop-enter and pop-exit; the removal below
                // plays the exit fade.
                fragmentTransaction.setCustomAnimations(
                    R.anim.fade_in,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
                fragmentTransaction.remove(fragment)
                fragmentTransaction.commit()
            }
            else -> {
                // Every action other than 2 to 5, including 0 and 1, ends here and needs a
                // CameraBottomSheetDialog target.
                val dialog = this.target as CameraBottomSheetDialog
                dialog.dismissAction = EventLogLambda
                // The state is written only when the sheet has a behavior; otherwise only
                // dismissAction changes.
                dialog.bottomSheetBehavior?.state = 5
            }
        }
    }
}
