/*
 * Ends a recording: waits for the logcat process to exit, polls briefly for lastLogLine, then
 * clears LogcatRecorder's process and marker. Finally it logs the file size and saves state 0.
 */
package app.logging

import android.os.Build
import android.util.Log
import ru.talvomex.mmrs.getRootDirectory
import java.io.File

class StopRecordingTask(private val process: Process) : () -> Unit {
    override operator fun invoke() {
        // Process.isAlive needs API 26, so older devices skip this wait.
        if (Build.VERSION.SDK_INT >= 26) {
            while (process.isAlive) {
                Thread.sleep(100L)
            }
        }
        val fileOf = File("".getRootDirectory(), "app_log.txt")
        var wasflush = 0
        // At most 3 polls 100 ms apart, so this waits about 300 ms at most.
        while (LogcatRecorder.lastLogLine?.isNotEmpty() != true && wasflush < 3) {
            Thread.sleep(100L)
            wasflush++
        }
        LogcatRecorder.lastLogLine = ""
        LogcatRecorder.process = null
        try {
            Log.w("CameraAR-lg", "${fileOf.path} size: ${fileOf.length()}")
        } catch (e: Exception) {
            Log.w("CameraAR-lg", "stopRecord ${fileOf.path} log fail: $e")
        }
        LogcatRecorder.RecordingControl.saveRecordingState(0)
    }
}
