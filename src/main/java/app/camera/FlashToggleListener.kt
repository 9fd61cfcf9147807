/*
 * Publishes every flash toggle as a map with key "flash" and the checked state on FLASH_EVENT_KEY,
 * and in release builds also reports a turn_flashlight analytics event tagged with the device ID.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.widget.CompoundButton
import app.activation.AppConstants
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.postValue

class FlashToggleListener(val activity: CameraActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        AppConstants.FLASH_EVENT_KEY.postValue(mapOf(Pair("flash", isChecked)))
        // The event is reported for both switching on and switching off; other build types only
        // post the flash value.
        if (QrActivator.buildType == BuildType.RELEASE) {
            val deviceId: String = this.activity.getAppDeviceId()
            "turn_flashlight".reportEvent(mapOf(Pair("Device_ID", deviceId)))
        }
    }
}
