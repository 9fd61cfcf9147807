/*
 * Handles the camera permission result. On success it moves the activity's GL view into the
 * container, sized to fill it, keeps the fit-position layout drawn above it, and then requests
 * notification permission. On failure it only logs.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import android.util.Log
import android.view.View
import android.view.ViewGroup
import ru.talvomex.mmrs.NotificationPermissionActivity

class CameraPermissionCallback(val activity: CameraActivity) : CameraActivity.PermissionCallback {
    override fun onSuccess() {
        Log.w("CameraAR-ac", "processPermission() requestCameraPermission onSuccess()")
        // If either the GL view or the container is missing, the method returns here and the
        // notification permission request is never made.
        val glView = activity.glView ?: return
        val container = activity.findViewById<ViewGroup>(R.id.containerView) ?: return
        // Remove from previous parent if necessary
        (glView.parent as? ViewGroup)?.removeView(glView)
        // Add the view to the container, filling it
        container.addView(
            glView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Keep the fit-position layout above the added view
        activity.findViewById<View>(R.id.fitPositionLayout)?.bringToFront()
        Log.w("CameraAR-ac", "processPermission() requestCameraPermission onSuccess() COMPLETE")

        // Runs only after the GL view has been attached, so the notification prompt follows a
        // granted camera permission that has a view in place.
        NotificationPermissionActivity.requestNotificationPermission(activity)
    }

    override fun onFailure() {
        Log.w("CameraAR-ac", "processPermission() requestCameraPermission onFailure")
    }
}
