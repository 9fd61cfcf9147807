/*
 * Opens the photographer link by casting the dialog's host activity to ComponentActivity and
 * handing it to OpenPhotographerLambda.
 */
package app.camera.ui

import androidx.activity.ComponentActivity

class ActivityLambda(val dialogFragment: CameraBottomSheetDialog) : Function0<Unit> {
    override fun invoke()
    {
        OpenPhotographerLambda(dialogFragment.activity as ComponentActivity).invoke()
    }
}
