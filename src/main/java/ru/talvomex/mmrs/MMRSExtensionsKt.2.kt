package ru.talvomex.mmrs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.NoSuchAlgorithmException
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.api.IndexModel
import ru.talvomex.mmrs.api.Model
import ru.talvomex.mmrs.signal.LiveSignal

@Throws(IOException::class)
fun <T> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<T>,
    requestBody: String?,
    logoutput: Boolean = false
): T? {
    Log.w(
        "CameraAR-gret",
        "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this"
    )
    var tryAgain = true
    var timeout = 1000
    var result: T? = null
    // On a connect timeout the request is repeated with a five times longer timeout, up to about 130 s
    while (tryAgain) {
        try {
            val connection = URL(this).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.connectTimeout = timeout
            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this REQUEST_HEADERS: ${connection.requestProperties}"
            )
            // A null or empty body sends the POST with no output stream at all.
            if (!requestBody.isNullOrEmpty()) {
                connection.doOutput = true
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(requestBody)
                writer.flush()
                writer.close()
                Log.w(
                    "CameraAR-gret",
                    "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this BODY_UPLOADED: \"$requestBody\""
                )
            }
            // HttpURLConnection throws an IOException here for 4xx/5xx statuses, so error
            // responses never reach decoding or the retry.
            val data = connection.inputStream.bufferedReader().readText()
            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $data"
            )
            connection.disconnect()
            if (logoutput) {
                Log.w(QRActivator.TAG, "$connection output\n$data")
            }
            // Unknown fields in the response are ignored, so extra server keys don't fail
            // decoding.
            result = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, data)
            tryAgain = false
        } catch (e: SocketTimeoutException) {
            // Attempts run at 1000, 5000, 25000, 125000 and 625000 ms; only a timeout at 625000 ms
            // is rethrown, and any other IOException propagates at once.
            tryAgain = timeout < 130000
            if (!tryAgain) {
                throw e
            }
            val message =
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this SocketTimeoutException($timeout) trying more timeout ("
            timeout *= 5
            Log.e("CameraAR-gret", "$message$timeout ms)")
        }
    }
    return result
}

fun String.postValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) {
    LiveSignal.get(this).postValue(value, atleastState)
}

/**
 * Produces a Kotlin literal with signed values, e.g. [1, -2] gives "byteArrayOf(1, -2)"; empty
 * gives "byteArrayOf()".
 */
fun ByteArray.prValues(): String {
    var output = "byteArrayOf("
    for (i in 0 until size) {
        val value = this[i].toString()
        output += if (i == 0) value else ", $value"
    }
    return "$output)"
}

fun Context.readAllModelsOnDisc(): ArrayList<IndexModel> {
    val subDirectories = File(filesDir, "orders").list { dir, name -> File(dir, name).isDirectory }
        ?: return arrayListOf()
    return ArrayList(subDirectories.map { dirName ->
        val indexPath = File(filesDir, "orders/$dirName/index.json").canonicalPath
        val qrPath = File(filesDir, "orders/$dirName/qr.txt").canonicalPath
        val qr = try {
            File(qrPath).readText()
        } catch (e: Exception) {
            print("no qr.txt file")
            ""
        }
        // Models without a readable qr.txt get cloud 0.
        val cloud = if (qr.isNotEmpty()) qr.getCloudPartOfQR() else 0
        var model: IndexModel? = null
        try {
            model = Model.parseFile(indexPath)
            model.meta.cloud = cloud
        } catch (e: Exception) {
            // unreadable models are skipped
        }
        model
    }.filterNotNull())
}

fun String.readAssetFileAsText(context: Context): String {
    var text = ""
    try {
        val reader = context
            .assets.open(this).bufferedReader()
        text = reader.readText()
        reader.close()
    } catch (e: Exception) {
        Log.e("CameraAR-ext", "readAssetFileAsText error\n$e")
    }
    // Errors return an empty string, the same result as an empty asset.
    return text
}

fun String.readCompanyIdFromQR(): Int {
    val parts = getUsefullPartOfQR().split("/")
    // Only a useful part with exactly three slash-separated pieces carries a company id; anything
    // else, or a non-numeric first piece, gives -1.
    if (parts.size != 3) {
        return -1
    }
    return try {
        parts[0].toInt()
    } catch (e: NumberFormatException) {
        -1
    }
}

@Throws(IOException::class)
fun Context.readDataFromIDDirectory(id: Int): IndexModel? {
    val idDirectory = getIDDirectoryURL(id)
    val indexPath = File(idDirectory, "index.json").canonicalPath
    // Any parse or read failure shows an alert and returns null, so callers can't tell a missing
    // file from bad JSON.
    return try {
        Model.parseFile(indexPath)
    } catch (e: Exception) {
        AlertController(this).apply {
            displayAlert(
                R.string.json_parce_error,
                context.getString(R.string.json_parce_error),
                e.localizedMessage,
                true,
                null,
                10.0
            )
        }
        null
    }
}

fun String.removeAllTmpVideoFiles() {
    try {
        val files = "".getVideoFilesTmpDir()?.allSubFiles()
        val count = files?.size ?: 0
        // Each file has its own try, so one failed delete doesn't stop the rest.
        files?.forEachIndexed { index, file ->
            try {
                // Size is read before deleting, since length() of a deleted file is 0.
                val size = file.length().humanReadableByteCount() ?: ""
                val name = file.parentAndName()
                file.delete()
                Log.w("CameraAR-ext", "${index + 1}/$count. $name ($size) deleted OK")
            } catch (e: Exception) {
                Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
            }
        }
    } catch (e: Exception) {
        Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
    }
}

@Suppress("UNCHECKED_CAST")
fun Activity.removeModuleInstallListeners(it: Any? = null) {
    // Silently does nothing if either weak reference is missing or already cleared.
    val map = it as? Map<*, *> ?: return
    val manager = (map[KEY_MODULE_INSTALLER] as? WeakReference<SplitInstallManager>)?.get() ?: return
    val listener =
        (map[KEY_MODULE_INSTALLER_LISTENER] as? WeakReference<SplitInstallStateUpdatedListener>)?.get() ?: return
    manager.unregisterListener(listener)
}

fun String.removeObserve(observer: Observer<Any?>) {
    LiveSignal.get(this).removeObserver(observer)
}

fun String.reportEvent() {
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(KEY_NAME to this, KEY_PARAMS to null))
}

@Throws(NoSuchAlgorithmException::class)
fun IndexModel.restoreLink(domen: String): String {
    return "$domen?${restorePartLink()}"
}

@Throws(NoSuchAlgorithmException::class)
fun IndexModel.restorePartLink(): String {
    return "cloud=${meta.cloud}&qr=${meta.companyId}/${meta.dir}/${meta.id}_${meta.id.getSign()}"
}

fun Bitmap.rounded(cornersRadiusPixels: Float, recycleInputBmp: Boolean = true): Bitmap {
    val paint = Paint()
    paint.isAntiAlias = true
    paint.shader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val size = min(width, height)
    val roundedBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(roundedBmp)
    // centre the square crop of the source bitmap
    val left = (width - size) / 2f
    val top = (height - size) / 2f
    // Shifting by the crop offset places the centred square at the bitmap origin; for 400x300 the
    // square is 300, left 50, top 0.
    canvas.translate(-left, -top)
    canvas.drawRoundRect(
        RectF(left, top, left + size, top + size),
        cornersRadiusPixels,
        cornersRadiusPixels,
        paint
    )
    // When true, the receiver is unusable afterwards, so callers must keep only the returned
    // bitmap.
    if (recycleInputBmp) {
        recycle()
    }
    return roundedBmp
}

fun Bitmap.roundedPercent(cornerRadiusPercent01: Float, recycleInputBmp: Boolean = true): Bitmap {
    // The fraction is clamped to 0..0.5 of the shorter side, so 0.5 gives a circle; 200x100 at 0.3
    // gives radius 30.
    return rounded(min(width, height) * max(0f, min(0.5f, cornerRadiusPercent01)), recycleInputBmp)
}

fun Int.runOnMainThread(callback: () -> Unit) {
    // Posting is asynchronous: this returns before the callback runs, even on the main thread.
    Handler(Looper.getMainLooper()).post(callback)
}
