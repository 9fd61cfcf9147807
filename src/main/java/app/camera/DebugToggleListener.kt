package app.camera

import android.widget.CheckBox
import android.widget.CompoundButton
import app.activation.AppConstants
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings
import ru.talvomex.mmrs.postSignalEventDefault
import ru.talvomex.mmrs.setIntPref

class DebugToggleListener(val fragment: DisplaySettings) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        checked: Boolean,
    ) {
        // ignore callbacks triggered while this listener is updating the checkboxes itself
        if (fragment.pendingRestore) return
        with(fragment) {
            try {
                // Set before touching logcheck, because changing it may fire a checked-change
                // callback at once, and that callback returns at the guard above.
                pendingRestore = true

                if(checked) {

                    // Turning debug on always unchecks the log checkbox.
                    view?.findViewById<CheckBox>(R.id.logcheck)?.isChecked = false

                    QrActivator.buildType = BuildType.DEBUG
                    // The preference mirrors buildType as 1 or 0, and the signal is posted only
                    // after it is saved.
                    setIntPref(1, "debug")
                        .also{
                       AppConstants.SIGNAL_DEBUG_CHANGED.postSignalEventDefault()
                   }

                } else {

                    QrActivator.buildType = BuildType.RELEASE
                    setIntPref(0, "debug")
                        .also{
                        AppConstants.SIGNAL_DEBUG_CHANGED.postSignalEventDefault()
                    }

                }

            } finally {
                // Cleared in finally, so an exception cannot leave later callbacks ignored.
                pendingRestore = false
            }
        }
    }

}
