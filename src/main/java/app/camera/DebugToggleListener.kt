/*
 * Switches the app between debug and release build types when a settings checkbox changes. It sets
 * QrActivator.buildType, stores the choice as 1 or 0 under "debug", and posts
 * SIGNAL_DEBUG_CHANGED. The fragment's pendingRestore flag is shared with the settings screen and
 * acts as a re-entry guard. It stays true while this listener changes other checkboxes, so
 * callbacks caused by those changes return early.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.widget.CheckBox
import android.widget.CompoundButton
import app.activation.AppConstants
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.saveIntVar

class DebugToggleListener(val fragment: DisplaySettings) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        checked: Boolean,
    ) {
        // ignore callbacks triggered while this listener is updating the checkboxes itself
        if (fragment.pendingRestore) return
        with(fragment) {
            try {
                pendingRestore = true

                if(checked) {

                    // Turning debug on also clears the log checkbox. pendingRestore is already
                    // true here, so any listener that checks the flag ignores this change.
                    view?.findViewById<CheckBox>(R.id.logcheck)?.isChecked = false

                    QrActivator.buildType = BuildType.DEBUG
                    "debug".saveIntVar(1)
                        .also{
                       AppConstants.SIGNAL_DEBUG_CHANGED.postValue()
                   }

                } else {

                    QrActivator.buildType = BuildType.RELEASE
                    "debug".saveIntVar(0)
                        .also{
                        AppConstants.SIGNAL_DEBUG_CHANGED.postValue()
                    }

                }

            } finally {
                // Runs in finally so the flag is cleared even if saving or posting throws;
                // otherwise every later toggle would be ignored.
                pendingRestore = false
            }
        }
    }

}
