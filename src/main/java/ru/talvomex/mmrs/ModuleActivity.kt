/*
 * Activity base that observes module-installer signals, tied to its own lifecycle once
 * initObservers is called. One observer stores the latest installer object. The other unpacks a
 * completion map, logs the status and error code by name, alerts on a non-zero code, and then
 * removes install listeners from the stored installer.
 */
package ru.talvomex.mmrs

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

open class ModuleActivity : AppCompatActivity() {
    /**
     * Stays null until the capture signal fires, and holds whatever object that signal delivers.
     */
    var moduleInstaller: Any? = null
    open fun initObservers () {
        SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED.weakObserve(this, Observer {
            moduleInstaller = it
        })
        // Proceeds only if the payload is a map with Int values under both KEY_STATUS and
        // KEY_ERROR_KODE, and any other shape is ignored.
        SIGNAL_MODULE_INSTALATION_COMPLETED.weakObserve(this, Observer {
            ((it as? Map<*,*>)?.let { parts ->
                (parts[KEY_STATUS] as? Int)?.let { STATUS ->
                    (parts[KEY_ERROR_KODE] as? Int)?.let { ERROR_KODE -> Pair(STATUS, ERROR_KODE) }
                }
            })?.let { (STATUS, ERROR_KODE) ->
                Log.w(TAG, "SIGNAL_MODULE_INSTALATION_COMPLETED STATUS: ${STATUS.convertToSplitInstallStatusName()}, ERROR_KODE: ${ERROR_KODE.convertToSplitInstallErrorCodeName()}")
                // A code of 0 skips the alert, but listeners are still removed either way.
                if (ERROR_KODE != 0) {
                    AlertController(this).displayAlert(R.string.error, resources.getString(R.string.error), "Status: ${STATUS.convertToSplitInstallStatusName()}\nerrorCode: ${ERROR_KODE.convertToSplitInstallErrorCodeName()}\ndetails: ${ERROR_KODE.convertToSplitInstallErrorCodeDescription()}")
                }
                removeModuleInstallListeners(moduleInstaller)
            }
        })
    }
    companion object {
        val TAG = "CameraAR-ma"
    }

}
