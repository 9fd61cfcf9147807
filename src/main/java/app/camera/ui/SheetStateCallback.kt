/*
 * Logs the bottom sheet's slide offsets and state changes, and dismisses the owning dialog when
 * the sheet reaches the hidden state.
 */
package app.camera.ui

import android.util.Log
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

class SheetStateCallback(val fragment: CameraBottomSheetDialog) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // %5.2f pads the offset to five characters with two decimals, so an offset of 0.5 logs as
        // " 0.50".
        Log.w("CameraAR-ifvf", "bottomSheet onSlide (slideOffset: ${String.format("%5.2f", slideOffset)})")
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // Maps the state code to a readable label. Codes outside the six known states log as
        // STATE_UNKNOWN with the raw number.
        val stateName: String = when(newState) {
            BottomSheetBehavior.STATE_COLLAPSED -> "STATE_COLLAPSED($newState)"
            BottomSheetBehavior.STATE_SETTLING -> "STATE_SETTLING($newState)"
            BottomSheetBehavior.STATE_DRAGGING -> "STATE_DRAGGING($newState)"
            BottomSheetBehavior.STATE_EXPANDED -> "STATE_EXPANDED($newState)"
            BottomSheetBehavior.STATE_HIDDEN -> "STATE_HIDDEN($newState)"
            BottomSheetBehavior.STATE_HALF_EXPANDED -> "STATE_HALF_EXPANDED($newState)"
            else -> "STATE_UNKNOWN($newState)"
        }
        Log.w("CameraAR-ifvf", "bottomSheet onStateChanged (state: $stateName)")

        // dismiss() leads to the fragment's onDismiss, which runs its dismissAction and posts the
        // dismissal event.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            fragment.dismiss()
        }
    }
}
