/*
 * Check-change listener whose mode selects the reaction and whose co holds the DisplaySettings or
 * CameraActivity it acts on. Mode 0 toggles debug output and, when switched on, starts logcat
 * recording only if the typed answer matches a value computed from the task text. Mode 1 sets the
 * build type to DEBUG_REMOTE or RELEASE, saves it and broadcasts an alert. Other modes publish the
 * selfie state.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.R
import android.util.Log
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.activation.AppConstants
import app.activation.BuildType
import app.audio.VideoRecorder
import app.camera.ar.TransformHolder
import app.logging.LogcatRecorder
import app.logging.StopRecordingTask
import app.thread.CallbackThread
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.saveIntVar
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings

internal class SwitchListener(private val mode: Int, private val co: Any) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(mode){
            0 -> {
                val display = co as DisplaySettings
                // Without an attached activity the change is ignored entirely, including the debug
                // flag.
                if (display.activity == null) return
                // Set before the answer check, so the flag follows the switch even when the answer
                // is rejected.
                VideoRecorder.debug = isChecked
                if (isChecked) {
                    val ta = display.view?.findViewById<TextView>(R.id.textView)?.text ?: ""
                    val answer = display.view?.findViewById<EditText>(R.id.editTextNumber)?.text.toString()
                    // expected answer: first digit * sixth digit - fifth digit of the shown task
                    val res = try {
                        // Text shorter than six characters, or with a non-digit at index 0, 4 or
                        // 5, throws and makes res null; e.g. "3xxx25" gives 3 * 5 - 2 = "13".
                        val first = ta.subSequence(0, 1).toString().toInt()
                        val subtrahend = ta.subSequence(4, 5).toString().toInt()
                        (first * ta.subSequence(5, 6).toString().toInt() - subtrahend).toString()
                    } catch (e: Exception) {
                        Log.w("CameraAR-ds", "checkAnswer error $e")
                        null
                    }
                    // A match starts recording and returns; a mismatch or a failed parse posts the
                    // error below with the task text.
                    if (res != null && res == answer) {
                        LogcatRecorder.RecordingControl.startRecord(true)
                        return
                    }
                    val el = display.view?.findViewById<TextView>(R.id.textView)?.text ?: ""
                    AppConstants.ACTION_ERROR.postValue(mapOf(
                            AppConstants.KEY_ERROR to "Error",
                            AppConstants.KEY_MESSAGE to "Wrong value for $el"
                        ))
                } else {
                    // Stopping runs only when a recorder process exists: the flag is cleared first
                    // and the stop task runs on a separate CallbackThread.
                    val rec = LogcatRecorder.process
                    if (rec != null) {
                        LogcatRecorder.recording = false
                        CallbackThread(StopRecordingTask(rec)).start()
                    }
                }
            }
            1 -> {
                val display = co as DisplaySettings
                // While the flag is set, further mode-1 calls on the same DisplaySettings return
                // at once, so a check change raised inside this block cannot re-run it; finally
                // clears the flag even if saving throws.
                if (display.pendingRestore) return
                display.pendingRestore = true
                try {
                    if (isChecked) {
                        display.view?.findViewById<CheckBox>(R.id.cbDebug)?.isChecked = false
                        QrActivator.buildType = BuildType.DEBUG_REMOTE
                        "debug".saveIntVar(QrActivator.buildType.ordinal)
                        AppConstants.ACTION_BROADCAST_ALERT.postValue()
                    } else {
                        QrActivator.buildType = BuildType.RELEASE
                        "debug".saveIntVar(QrActivator.buildType.ordinal)
                        AppConstants.ACTION_BROADCAST_ALERT.postValue()
                    }
                }
                finally {
                    display.pendingRestore = false
                }
            }
            else -> {
                val camera = co as CameraActivity
                AppConstants.ACTION_STATE_CHANGE.postValue(mapOf("selfie" to isChecked))
                TransformHolder.isSelfie = isChecked
                // Only RELEASE builds report the event.
                if( QrActivator.buildType == BuildType.RELEASE) {
                    "touch_switch_camera".reportEvent(mapOf("Device_ID" to camera.getAppDeviceId()))
                }
            }
        }
    }
}
