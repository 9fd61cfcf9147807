/*
 * Acts as a no-argument callback that runs the app version check and then initializes the camera
 * activity.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.checkAppVersion

class CameraActivityDeferredAction(val activity: CameraActivity) : () -> Unit {
    override fun invoke() {
        activity.checkAppVersion {
            CameraActivity.initialize(activity)
        }
    }
}
