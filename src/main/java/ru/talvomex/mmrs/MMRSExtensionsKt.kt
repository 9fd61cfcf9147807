/*
 * Top-level Android helpers: blocking HTTP GET and POST calls that decode JSON (one GET variant
 * decrypts the body first) and retry connect timeouts with longer limits, a file download that
 * reports progress and can inject simulated delays and failures, loaders for index models from app
 * storage and assets, bitmap corner rounding, framebuffer status text, and posting to string-keyed
 * LiveSignal channels. The network functions block the calling thread and log its name. With
 * @file:JvmMultifileClass and @file:JvmName, Java sees these functions as static methods of a
 * facade class named MMRSExtensionsKt, which can be shared with other files that carry the same
 * annotations.
 */
@file:JvmMultifileClass
@file:JvmName("MMRSExtensionsKt")

package ru.talvomex.mmrs

import android.opengl.GLES30
import android.opengl.GLES31
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.Thread.currentThread
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.random.Random
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import kotlin.math.max
import kotlin.math.min
import api.model.IndexModel
import api.model.JsonFileReader
import ru.talvomex.mmrs.signal.LiveSignal


/**
 * Turns a framebuffer status code, such as the result of glCheckFramebufferStatus, into a log
 * label that keeps the raw number. Any code not listed here, including 0, falls to the else branch
 * and is labelled UNKNOWN.
 */
fun Int.getReadableFrameBufferStatus(): String {
    return run {
        when (this) {
            GLES30.GL_FRAMEBUFFER_UNDEFINED -> "--FrameBufferStatus[$this]-- ERROR (UNDEFINED)"
            GLES30.GL_FRAMEBUFFER_COMPLETE -> "--FrameBufferStatus[$this]-- OK (COMPLETE)"
            GLES30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_ATTACHMENT)"
            GLES30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MISSING_ATTACHMENT)"
            // GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER
            36059 -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DRAW_BUFFER)"
            // GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER
            36060 -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_READ_BUFFER)"
            GLES30.GL_FRAMEBUFFER_UNSUPPORTED -> "--FrameBufferStatus[$this]-- ERROR (UNSUPPORTED)"
            GLES30.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_MULTISAMPLE)"
            GLES31.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS -> "--FrameBufferStatus[$this]-- ERROR (INCOMPLETE_DIMENSIONS)"
            else -> "--FrameBufferStatus[$this]-- UNKNOWN"
        }
    }
}

/**
 * Sends a GET to this URL string, passes the body through decryptAES256, then decodes it with the
 * given strategy. The decoder is lenient, so it accepts unquoted strings, and it ignores keys the
 * type does not declare. Exceptions other than a socket timeout, such as an IOException when
 * reading the response, reach the caller.
 */
fun <T> String.getRequestExpectedEncryptedObject(
    type: DeserializationStrategy<T>,
    headers: List<Pair<String, String>>? = null
): T? {
    Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this}")

    var t: T? = null
    // Trace: on each timeout the limit goes 1000, 5000, 25000, 125000, 625000 ms. Because 125000
    // is still below 130000, a fifth attempt runs with 625000 ms, and a timeout there is rethrown.
    // Only connectTimeout is set from this value.
    var timeout = 1000
    var again = true
    // On a connect timeout the request is repeated with a five times longer timeout until it reaches 130000 ms
    while (again) {
        again = false
        try {
            (URL(this).openConnection() as HttpURLConnection).apply {
                // Request properties have to be added before the connection is made, which happens
                // when inputStream is first read below.
                headers?.forEach { addRequestProperty(it.first, it.second) }
                useCaches = false
                connectTimeout = timeout
            }.run {
                try {
                    // The text is decrypted before it is logged, so the log shows the plain JSON.
                    inputStream.bufferedReader().readText().decryptAES256().also {
                        Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this@getRequestExpectedEncryptedObject} STATUS: ${responseCode}," +
                                "\nHEADERS: ${headerFields}\nDATA: ${it}")
                    }.let { t = Json { isLenient = true; ignoreUnknownKeys = true }.decodeFromString(type, it) }
                } finally {
                    // Runs on both success and failure, so each attempt releases its connection
                    // before a retry opens a new one.
                    disconnect()
                }
            }
        } catch (e: SocketTimeoutException) {
            if (timeout < 130000) again = true
            if (again) {
                timeout = timeout * 5

                // timeout has already been multiplied here, so dividing by 5 logs the limit that
                // just failed.
                Log.e("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this} SocketTimeoutException(${timeout / 5}) trying more timeout ($timeout ms)")
            } else throw e
        }
    }

    return t
}

/**
 * Downloads this URL into savedTo on the calling thread. onResponse runs before any body bytes are
 * read, onProgress runs after each chunk, and the call ends with onSuccess(total), onError(text)
 * or a rethrown exception. There is no timeout or retry handling here.
 */
fun String.getRequestExpectedFile(
    savedTo: File,
    onSuccess: ((total: Long) -> Unit)? = null,
    onProgress: ((current: Int, max: Int) -> Unit)? = null,
    onResponse: ((code: Int, headers: Map<String, List<String>>) -> Unit)? = null,
    onError: ((exceptionToString: String) -> Unit)? = null
) {
    val url = URL(this)

    Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) $url")

    (url.openConnection() as HttpURLConnection)
        .apply { useCaches = false }.run {
            var e: Exception? = null
            var total = 0L

            try {
                // When emulation is on, each connect first sleeps for a random time in the
                // configured range and fails when a uniform draw in [0, 1] is above the success
                // chance. With a chance of 0.8, a draw of 0.85 throws.
                if (EMULATE_NETWORK_DELAY) {
                    val connectDelay = Random.nextLong(NETWORK_CONNECT_DELAY_MIN_MS, NETWORK_CONNECT_DELAY_MAX_MS)
                    val connectRandom = Random.nextDouble(0.0, 1.0)
                    val connectSuccess = connectRandom <= NETWORK_CONNECT_SUCCESS_CHANCE

                    Log.w("CameraAR-emulate", "connectDelay: $connectDelay connectSuccess: $connectSuccess")
                    Thread.sleep(connectDelay)

                    if (!connectSuccess) throw Exception("Emulated connect exception connectSuccess: $connectSuccess, NETWORK_CONNECT_SUCCESS_CHANCE: ${NETWORK_CONNECT_SUCCESS_CHANCE}")
                }

                // Reading responseCode is what connects, so a simulated failure above happens
                // before any real request goes out.
                Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) STATUS: ${responseCode}," +
                        "\nHEADERS: ${headerFields}")

                onResponse?.invoke(responseCode, headerFields)

                // contentLength is -1 when the server sends no length, so the progress maximum
                // becomes 1. In that case current will go past max.
                val max = contentLength.coerceAtLeast(1)
                savedTo.parentFile?.mkdirs()

                // Opening the stream truncates an existing file. If the body fails partway,
                // whatever bytes were written stay in savedTo.
                FileOutputStream(savedTo).use { stream ->
                    val bufferSize = if (EMULATE_NETWORK_DELAY) NETWORK_FILE_BUFFER_SIZE else 65535
                    val buffer = ByteArray(bufferSize)
                    var read = 0

                    // The stream is wrapped only when it is not already buffered. The wrapper uses
                    // the same size as the copy buffer.
                    getInputStream().run {
                        if (this is BufferedInputStream) this
                        else BufferedInputStream(this, bufferSize)
                    }.use { input ->
                        while ({ read = input.read(buffer); read }() >= 0) {
                            stream.write(buffer, 0, read)
                            // total is updated before it is reported. For example, chunks of 65535
                            // and then 100 bytes report 65535 and then 65635.
                            onProgress?.invoke((total + read).also { total = it }.toInt(), max)

                            if (EMULATE_NETWORK_DELAY) {
                                val progressDelay = Random.nextLong(NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS, NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS)
                                val progressRandom = Random.nextDouble(0.0, 1.0)
                                val progressSuccess = progressRandom <= NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE

                                Log.w("CameraAR-emulate", "connectDelay: $progressDelay connectSuccess: $progressSuccess")
                                Thread.sleep(progressDelay)

                                if (!progressSuccess) throw Exception("Emulated progress exception progressSuccess: $progressSuccess, NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE: ${NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE}")
                            }
                        }
                    }
                }
            } catch (ex: Exception) { e = ex }
            finally { disconnect() }

            // Callbacks run after the connection is closed. If onSuccess throws, that exception is
            // not passed to onError. onError gets the message text only when it is set; otherwise
            // the stored exception is rethrown.
            if (e == null) onSuccess?.invoke(total)
            else if (onError != null) {
                onError.invoke("${e.localizedMessage}\n${e.stackTrace} $e")
            } else throw e
        }
}

/**
 * Same request, retry schedule and lenient decoding as the encrypted variant above, but it decodes
 * the raw body with no decryption step.
 */
fun <T> String.getRequestExpectedObject(
    type: DeserializationStrategy<T>,
    headers: List<Pair<String, String>>? = null
): T? {
    Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this}")

    var t: T? = null
    var timeout = 1000
    var again = true
    // On a connect timeout the request is repeated with a five times longer timeout until it reaches 130000 ms
    while (again) {
        again = false
        try {
            (URL(this).openConnection() as HttpURLConnection).apply {
                useCaches = false
                connectTimeout = timeout
                headers?.forEach { addRequestProperty(it.first, it.second) }
            }.run {
                try {
                    inputStream.bufferedReader().readText().also {
                        Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this@getRequestExpectedObject} STATUS: ${responseCode}," +
                                "\nHEADERS: ${headerFields}\nDATA: ${it}")
                    }.let { t = Json { isLenient = true; ignoreUnknownKeys = true }.decodeFromString(type, it) }
                } finally {
                    disconnect()
                }
            }
        } catch (e: SocketTimeoutException) {
            if (timeout < 130000) again = true
            if (again) {
                timeout = timeout * 5

                Log.e("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this} SocketTimeoutException(${timeout / 5}) trying more timeout ($timeout ms)")
            } else throw e
        }
    }
    return t
}

/**
 * POSTs requestBody to this URL and decodes the response with ignoreUnknownKeys but without
 * lenient parsing, so unquoted strings fail to decode. The timeout retry schedule is the same as
 * for the GET helpers: 1000 to 625000 ms over five attempts.
 */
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
        var connection: HttpURLConnection? = null
        try {
            connection = URL(this).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.useCaches = false
            connection.connectTimeout = timeout
            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this REQUEST_HEADERS: ${connection.requestProperties}"
            )
            // A null or empty body sends no output stream, so doOutput stays false and the POST
            // goes out with no body.
            if (!requestBody.isNullOrEmpty()) {
                connection.doOutput = true
                val writer = OutputStreamWriter(connection.outputStream)
                try {
                    writer.write(requestBody)
                    writer.flush()
                } finally {
                    writer.close()
                }
                Log.w(
                    "CameraAR-gret",
                    "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this BODY_UPLOADED: \"$requestBody\""
                )
            }
            // Reading inputStream completes the request. The writer closed above has already
            // flushed the body.
            val data = connection.inputStream.bufferedReader().readText()
            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $data"
            )
            connection.disconnect()
            if (logoutput) {
                // The extra log uses QrActivator.TAG, so it only shows under that tag when
                // logoutput is true.
                Log.w(QrActivator.TAG, "$connection output\n$data")
            }
            result = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, data)
            tryAgain = false
        } catch (e: SocketTimeoutException) {
            // Stops retrying once the limit is at or above 130000, which first happens after the
            // 625000 ms attempt.
            tryAgain = timeout < 130000
            if (!tryAgain) {
                throw e
            }
            val message =
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) $this SocketTimeoutException($timeout) trying more timeout ("
            timeout *= 5
            Log.e("CameraAR-gret", "$message$timeout ms)")
        } finally {
            connection?.disconnect()
        }
    }
    return result
}

@JvmOverloads
fun String.postValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED) {
    LiveSignal.get(this).postValue(value, atleastState)
}

/**
 * Formats the bytes as Kotlin source with signed values, for example [1, -2, 3] becomes
 * "byteArrayOf(1, -2, 3)" and an empty array gives "byteArrayOf()".
 */
fun ByteArray.prValues(): String {
    var output = "byteArrayOf("
    for (i in 0 until size) {
        val value = this[i].toString()
        output += if (i == 0) value else ", $value"
    }
    return "$output)"
}

/**
 * Loads index.json from each subdirectory of filesDir/orders and sets meta.cloud from that
 * directory's qr.txt. The list follows File.list order.
 */
fun Context.readAllModelsOnDisc(): ArrayList<IndexModel> {
    // list returns null when orders is missing or not a directory, and that gives an empty list.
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
        // A missing or empty qr.txt gives cloud 0. Otherwise the value comes from
        // getCloudPartOfQR.
        val cloud = if (qr.isNotEmpty()) qr.getCloudPartOfQR() else 0
        var model: IndexModel? = null
        try {
            model = JsonFileReader.readJson(indexPath)
            model.meta.cloud = cloud
        } catch (e: Exception) {
            // unreadable models are skipped
        }
        // A directory whose index.json fails to read yields null here, and filterNotNull drops it.
        model
    }.filterNotNull())
}

/**
 * Reads the asset at this path as text. Any failure, such as a missing asset, is logged and an
 * empty string is returned.
 */
fun String.readAssetFileAsText(context: Context): String {
    var text = ""
    try {
        text = context.assets.open(this).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        Log.e("CameraAR-ext", "readAssetFileAsText error\n$e")
    }
    return text
}

/**
 * Expects getUsefullPartOfQR to return exactly three slash-separated parts and parses the first
 * one. For example "12/abc/x" gives 12, while "12/abc" or "x/abc/y" gives -1.
 */
fun String.readCompanyIdFromQR(): Int {
    val parts = getUsefullPartOfQR().split("/")
    if (parts.size != 3) {
        return -1
    }
    return try {
        parts[0].toInt()
    } catch (e: NumberFormatException) {
        -1
    }
}

/**
 * Reads index.json from the directory that getIDDirectoryURL gives for this id. If reading fails,
 * it shows a dialog with the exception message and returns null, so callers must handle null.
 */
@Throws(IOException::class)
fun Context.readDataFromIDDirectory(id: Int): IndexModel? {
    val idDirectory = getIDDirectoryURL(id)
    val indexPath = File(idDirectory, "index.json").canonicalPath
    return try {
        JsonFileReader.readJson(indexPath)
    } catch (e: Exception) {
        DialogManager(this).apply {
            DialogManager.showDialog(this,
                R.string.json_parce_error,
                context.getString(R.string.json_parce_error),
                e.localizedMessage,
                null,
                10.0
            )
        }
        null
    }
}

/**
 * Deletes every file returned by allSubFiles in the temporary video directory and logs each one as
 * "n/count", together with its size.
 */
fun String.removeAllTmpVideoFiles() {
    try {
        val files = "".getVideoFilesTmpDir()?.allSubFiles()
        val count = files?.size ?: 0
        files?.forEachIndexed { index, file ->
            try {
                val size = file.length().humanReadableByteCount() ?: ""
                val name = file.parentAndName()
                if (file.delete()) Log.w("CameraAR-ext", "${index + 1}/$count. $name ($size) deleted OK")
                else Log.e("CameraAR-ext", "${index + 1}/$count. $name ($size) not deleted")
            } catch (e: Exception) {
                Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
            }
        }
    } catch (e: Exception) {
        Log.e("CameraAR-ext", "removeAllTmpVideoFiles fail $e")
    }
}

/**
 * Expects a map that holds weak references to a SplitInstallManager and its listener under the
 * installer keys. If the map, either key or either referent is missing, it returns without doing
 * anything.
 */
@Suppress("UNCHECKED_CAST")
fun Activity.removeModuleInstallListeners(it: Any? = null) {
    val map = it as? Map<*, *> ?: return
    val manager = (map[KEY_MODULE_INSTALLER] as? WeakReference<SplitInstallManager>)?.get() ?: return
    val listener =
        (map[KEY_MODULE_INSTALLER_LISTENER] as? WeakReference<SplitInstallStateUpdatedListener>)?.get() ?: return
    manager.unregisterListener(listener)
}

/**
 * Detaches the observer from the LiveSignal for this key. It must be the same instance that was
 * registered.
 */
fun String.removeObserve(observer: Observer<in Any>) {
    LiveSignal.get(this).removeObserver(observer)
}

/**
 * Posts a map with this string as the name and null params to the report-event signal, using
 * postValue's default STARTED state.
 */
fun String.reportEvent() {
    SIGNAL_ON_REPORT_EVENT.postValue(mapOf(KEY_NAME to this, KEY_PARAMS to null))
}

/**
 * Prefixes domen and "?" to the query built by restorePartLink. For a domen D this gives
 * "D?cloud=...&qr=...".
 */
@Throws(NoSuchAlgorithmException::class)
fun IndexModel.restoreLink(domen: String): String {
    return "$domen?${restorePartLink()}"
}

/**
 * Builds "cloud=C&qr=companyId/dir/id_S" from meta. For example cloud 2, companyId 5, dir "abc"
 * and id 7 give "cloud=2&qr=5/abc/7_" followed by meta.id.sign.
 */
@Throws(NoSuchAlgorithmException::class)
fun IndexModel.restorePartLink(): String {
    return "cloud=${meta.cloud}&qr=${meta.companyId}/${meta.dir}/${meta.id}_${meta.id.sign}"
}

/**
 * Returns a new square ARGB_8888 bitmap whose side is the shorter source side, cut from the
 * source's centre, with rounded corners. The receiver is recycled by default, so callers must not
 * use it afterwards unless they pass false.
 */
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
    // Example: for a 200x100 source, size is 100, left is 50 and top is 0. The translate moves the
    // rect (50,0,150,100) to (0,0,100,100), so the shader samples the source columns 50 to 150.
    canvas.translate(-left, -top)
    canvas.drawRoundRect(
        RectF(left, top, left + size, top + size),
        cornersRadiusPixels,
        cornersRadiusPixels,
        paint
    )
    if (recycleInputBmp) {
        recycle()
    }
    return roundedBmp
}

/**
 * Clamps the fraction to [0, 0.5] of the shorter side before calling rounded. On a 100 px side,
 * 0.2 gives a 20 px radius, while 0.8 and 0.5 both give 50 px, which makes a circle.
 */
fun Bitmap.roundedPercent(cornerRadiusPercent01: Float, recycleInputBmp: Boolean = true): Bitmap {
    return rounded(min(width, height) * max(0f, min(0.5f, cornerRadiusPercent01)), recycleInputBmp)
}

/**
 * Posts the callback to the main looper and returns at once. The callback runs later even when
 * this is called from the main thread, and the receiver value is not used.
 */
fun Int.runOnMainThread(callback: () -> Unit) {
    Handler(Looper.getMainLooper()).post(callback)
}
