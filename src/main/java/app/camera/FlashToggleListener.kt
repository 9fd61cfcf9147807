package app.camera

import android.widget.CompoundButton
import app.activation.AppConstants
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.postSignalEventDefault
import ru.talvomex.mmrs.reportEventWithData

class FlashToggleListener(val activity: CameraActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The flash signal is posted on every toggle, whatever the build type.
        postSignalEventDefault(AppConstants.FLASH_EVENT_KEY, mapOf(Pair("flash", isChecked)), 2)
        // The analytics event carries the device ID, so it is sent only in release builds.
        if (QrActivator.buildType == BuildType.RELEASE) {
            val deviceId: String = this.activity.getDeviceId()
            reportEventWithData("turn_flashlight", mapOf(Pair("Device_ID", deviceId)))
        }
    }
}
