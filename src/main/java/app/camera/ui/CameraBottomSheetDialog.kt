/*
 * Shows the camera controls as a frameless, full-screen dialog whose content is a draggable,
 * hideable bottom sheet. onCreate sets the style and onCreateView inflates the layout.
 * onViewCreated wires the buttons and attaches the sheet behavior, and onStart makes the window
 * transparent and undimmed. Sheet state changes reach SheetStateCallback, which dismisses the
 * dialog once the sheet is hidden. Start and dismissal are each announced through AppConstants
 * events, and dismissal also runs a one-shot dismissAction.
 */
package app.camera.ui

import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.R
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import app.activation.AppConstants
import app.listeners.ActionClickListener
import app.listeners.DispatchRunnable
import app.listeners.PlayerControlClickListener
import app.listeners.ProfileClickListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ar.ui.ClickActionListener


class CameraBottomSheetDialog : DialogFragment() {

    /**
     * Stays null until onViewCreated finds bottom_sheet_layout in the inflated view.
     */
    var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null
    /**
     * onDismiss runs this once and then clears it, so a later dismissal does not repeat it.
     */
    var dismissAction: Function0<Unit>? = null

    override fun onStart() {
        super.onStart()
        Log.w("CameraAR-ifvf", "onStart")

        // The transparent background and the missing dim keep the content behind the sheet visible
        // around it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.setCancelable(true)

        AppConstants.SHEET_STARTED.postValue()

        Handler().postDelayed(
            DispatchRunnable(7, this),
            100L
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.w("CameraAR-ifvf", "onViewCreated")

        Log.w("CameraAR-ifvf", "initializeEvents")
        view.findViewById<View>(R.id.button_camera_back)
            .setOnClickListener(ClickActionListener(1))
        view.findViewById<View>(R.id.button_camera_photo).setOnClickListener(ActionClickListener(6,this))
        view.findViewById<View>(R.id.button_camera_flash).setOnClickListener(PlayerControlClickListener(4,this))
        view.findViewById<View>(R.id.text_camera_photographer).setOnLongClickListener(PhotographerLongClickListener())
        view.findViewById<ViewGroup>(R.id.text_camera_photographer_container)?.setOnClickListener(ProfileClickListener(9,this))


        // this.view is the view just returned by onCreateView. If the layout lacks the sheet
        // frame, no behavior or callback is set up.
        this.view?.findViewById<FrameLayout>(R.id.bottom_sheet_layout)?.let {
            Log.w("CameraAR-ifvf", "initializeBottomSheet dialog: $dialog, bottomSheet: $it ")
            bottomSheetBehavior = BottomSheetBehavior.from(it).apply {
                Log.w("CameraAR-ifvf", "initializeBottomSheet")
                isHideable = true
                // With skipCollapsed, a downward drag from expanded goes straight to hidden, and
                // SheetStateCallback turns that into a dismissal.
                skipCollapsed = true
                isDraggable = true
                addBottomSheetCallback(SheetStateCallback(this@CameraBottomSheetDialog))
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissAction?.invoke()
        dismissAction = null
        AppConstants.SHEET_DISMISSED.postValue()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME drops the standard dialog frame, so the sheet layout and the theme alone
        // define the look.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_BottomSheetFullscreen)
        Log.w("CameraAR-ifvf", "onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.w("CameraAR-ifvf", "onCreateView")
        return inflater.inflate(R.layout.camera_bottom_sheet_layout, container, false)
    }
}
