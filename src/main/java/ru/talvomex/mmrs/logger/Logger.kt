/*
 * Records the device log into a file under the app's root directory and lets the user share,
 * delete or size that file. startRecord launches a logcat process and a background thread that
 * copies its output to the file until continueReading is cleared, the stream ends or the size cap
 * is hit. stopRecord clears that flag and finishes teardown on another thread. The shared logcat
 * and continueReading fields link the two, and an integer stored under KEY records whether
 * recording is on (1) or off (0).
 */
package ru.talvomex.mmrs.logger

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import ru.talvomex.mmrs.KEY_MESSAGE
import ru.talvomex.mmrs.KEY_TITLE
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.SIGNAL_ON_ALERT
import ru.talvomex.mmrs.getRootDirectory
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.loadIntVar
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.saveIntVar
import ru.talvomex.mmrs.share

class Logger {
    companion object {
        val TAG     = "CameraAR-lg"
        var fileName   : String = "app_log.txt"
        /**
         * Non-null from launch until stopRecord's thread resets it, even if the reader has already
         * stopped on its own; startRecord refuses to start while it is set.
         */
        @Volatile var logcat       : Process? = null
        /**
         * Checked by the reader thread only between reads, so a stop takes effect after the
         * current blocking read returns.
         */
        @Volatile var continueReading = false
        var text = ""
        val KEY = "logcatrecording"

        fun stopRecord(ct: Context) {
            if (ct !is Activity) return
            val proc = logcat ?: return
            continueReading = false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            // From Android O on, it waits for the process to exit, which happens once the reader
            // thread calls destroy, before resetting the shared state.
            thread {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // wait if process alive
                    while(proc.isAlive) Thread.sleep(100)
                }
                val f = File("".getRootDirectory(), fileName)
                var count = 0
                // Sleeps at most three times (about 300 ms): count reaches 3, so 3 > 2 breaks the
                // loop.
                while (text.isEmpty()) {
                    Thread.sleep(100)
                    count++
                    if (count > 2) break
                }
                logcat = null
                text   = ""
                try { Log.w(TAG, "${f.path} size: ${f.length()}") } catch (e: Exception) {
                    Log.w(TAG, "stopRecord ${f.path} log fail: $e")
                }
                saveRecordingState(0)
            }
        }

        /**
         * Synchronized so two callers cannot both see logcat as null and each launch a process.
         */
        @Synchronized
        fun startRecord(clear : Boolean = true) {
            if (logcat != null)
                return
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
            val f = File("".getRootDirectory(), fileName)
            f.parentFile?.mkdirs()
            Log.w(TAG, "startRecord ${f.path}")
            try {
                continueReading = true
                // Clearing the log buffer first means the file starts with lines written after
                // this call.
                if( clear ) Runtime.getRuntime().exec("logcat -c ")
                val process = Runtime.getRuntime().exec("logcat d main")
                logcat = process
                thread {
                    try {
                    text = ""
                    val bufferSize = 5_000_000
                    val buffer = ByteArray(bufferSize)
                    val fos = FileOutputStream(f)
                    var count = 0
                    var total = 0
                    // copy logcat output in 16-byte chunks until stopped or the size cap is reached
                    while ( continueReading && total+16 <= bufferSize) {
                        val size = process.inputStream.read(buffer, 0, 16)
                        // -1 means the process output has ended.
                        if (size == -1) break
                        fos.write(buffer, 0, size)
                        total += size
                        count++
                    }
                    process.inputStream.close()
                    process.destroy()
                    fos.close()
                    Log.w(TAG, "startRecord total rows readed: $count")
                    } catch (e: Exception) {
                        Log.w(TAG, "startRecord ${f.path} $e")
                        process.destroy()
                    }
                }
                // Saved as 1 as soon as the thread is launched; stopRecord later saves 0.
                saveRecordingState(1)
            } catch (e: Exception) {
                Log.w(TAG, "startRecord ${f.path} $e")
            }
        }

        fun shareFile() {
            val f = File("".getRootDirectory(), fileName)
            if( f.exists() ) {
                // With no current activity it returns silently and posts no alert.
                val ct = MyApp.currentActivity?.get() ?: return
                ct.runOnUiThread {
                    f.share("log.txt", "text/plain", ct)
                }
            } else {
                SIGNAL_ON_ALERT.postValue(mapOf(
                    KEY_TITLE   to "Sorry",
                    KEY_MESSAGE to "The log file does not exist"
                ))
            }
        }

        fun deleteFile() {
            val f = File("".getRootDirectory(), fileName)
            if( f.exists() ) {
                // The size is read before deletion, because afterwards the length would be 0; a
                // null formatted value shows as "0".
                val size = f.length().humanReadableByteCount() ?: "0"
                f.delete()
                SIGNAL_ON_ALERT.postValue(mapOf(
                        KEY_TITLE   to "Success",
                        KEY_MESSAGE to "The log file deleted ($size)"
                ))
            } else {
                SIGNAL_ON_ALERT.postValue(mapOf(
                    KEY_TITLE   to "Sorry",
                    KEY_MESSAGE to "The log file does not exist"
                ))
            }
        }

        fun getFileSize(): String {
            val f = File("".getRootDirectory(), fileName)
            return f.length().humanReadableByteCount() ?: ""
        }

        fun loadRecordingState() : Int {
            // Returns 0, meaning not recording, when nothing has been stored yet.
            return KEY.loadIntVar(0)
        }

        fun saveRecordingState(value: Int) {
            // The stored value is logged before and after the write so the logs show whether it
            // was saved.
            Log.w(TAG, "saveRecordingState " + "was: " + loadRecordingState().toString() + ", willbe: $value")
            KEY.saveIntVar(value)
            Log.w(TAG, "saveRecordingState " + "now is: " + loadRecordingState().toString() + ", should be: $value")
        }
    }
}
