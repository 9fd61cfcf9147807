/*
 * Copies logcat output into app_log.txt under the root directory on a background thread. The
 * singleton's process, lastLogLine and recording fields are shared with StopRecordingTask, which
 * waits on the process and clears process and lastLogLine. The state is also persisted through
 * saveVar under "logcatrecording": 1 after a start and 0 after a stop. startRecord is
 * synchronized, so only one call at a time can pass its guard.
 */
package app.logging

import android.util.Log
import ru.talvomex.mmrs.getRootDirectory
import ru.talvomex.mmrs.loadVar
import ru.talvomex.mmrs.saveVar
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object LogcatRecorder {
    var process: Process? = null
    var lastLogLine: String? = ""
    var recording = false

    object RecordingControl {
        /**
         * Logs the stored value before and after writing i, so the log shows whether the write
         * took effect.
         */
        fun saveRecordingState(i: Int) {
            Log.w("CameraAR-lg", "saveRecordingState was: ${0.loadVar("logcatrecording")}, willbe: $i")
            i.saveVar("logcatrecording")
            Log.w("CameraAR-lg", "saveRecordingState now is: ${0.loadVar("logcatrecording")}, should be: $i")
        }

        @Synchronized
        fun startRecord(clearFirst: Boolean) {
            // Only one recording at a time. recording is set before the thread starts, so a call
            // made before the thread has started logcat is turned away as well.
            if (process != null || recording) {
                return
            }
            val fileOf = File("".getRootDirectory(), "app_log.txt")
            val parentFile =
                fileOf.parentFile // Returns the parent file of this abstract pathname, or null if this pathname does not name a parent
            // Creates the parent directories if they are missing, so FileOutputStream can create
            // the file.
            parentFile?.mkdirs()
            Log.w("CameraAR-lg", "startRecord ${fileOf.path}")
            try {
                recording = true
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            if (clearFirst) {
                                // Clears the logcat buffer first, so the file starts with new
                                // entries only.
                                Runtime.getRuntime().exec("logcat -c ")
                            }
                            val exeCmd = Runtime.getRuntime().exec("logcat d main")
                            try {
                                var writen = 0
                                var rows = 0
                                process = exeCmd
                                lastLogLine = ""
                                val bytesRead =
                                    ByteArray(5000000) // read max like 5Mb data
                                val fo =
                                    FileOutputStream(fileOf)
                                try {
                                    // The loop stops when recording is cleared, the stream ends or
                                    // the next read could pass 5,000,000 bytes. Example: at
                                    // 4,999,990 bytes written, 4,999,990 + 16 exceeds the cap, so
                                    // the loop ends.
                                    while (recording && writen + 16 <= 5000000) {
                                        // A read may return fewer than 16 bytes; only the returned
                                        // count is written and added to writen.
                                        val bytes = exeCmd.inputStream.read(bytesRead, 0, 16)
                                        if (bytes == -1) break
                                        fo.write(bytesRead, 0, bytes)
                                        writen += bytes
                                        // rows counts loop passes and is only logged.
                                        rows++
                                    }
                                } finally {
                                    // The file is closed even if a write throws; the stream and
                                    // process are then closed and destroyed by the outer finally.
                                    fo.close()
                                }
                                Log.w("CameraAR-lg", "startRecord total rows readed: $rows")
                            } finally {
                                try {
                                    exeCmd.inputStream.close()
                                } finally {
                                    exeCmd.destroy()
                                }
                            }
                        } catch (e: IOException) {
                            // An I/O failure clears the recording flag that startRecord checks.
                            recording = false
                            Log.w("CameraAR-lg", "startRecord ${fileOf.path} $e")
                        }
                    }
                }).start()
                // Saved as soon as the thread starts, before logcat has run, so 1 is stored even
                // if exec later fails inside the thread.
                saveRecordingState(1)
            } catch (e: Exception) {
                Log.w("CameraAR-lg", "startRecord ${fileOf.path} $e")
            }
        }
    }
}
