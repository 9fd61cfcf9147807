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

private val EMULATE_NETWORK_DELAY: Boolean = NetworkConfig.EMULATE_NETWORK_DELAY
private val NETWORK_CONNECT_DELAY_MIN_MS: Long = NetworkConfig.CONNECT_DELAY_MIN
private val NETWORK_CONNECT_DELAY_MAX_MS: Long = NetworkConfig.CONNECT_DELAY_MAX
private val NETWORK_CONNECT_SUCCESS_CHANCE: Double = NetworkConfig.CONNECT_SUCCESS_CHANCE
private val NETWORK_FILE_BUFFER_SIZE: Int = NetworkConfig.FILE_BUFFER_SIZE
private val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS: Long = NetworkConfig.FILE_DOWNLOAD_PROGRESS_DELAY_MIN
private val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS: Long = NetworkConfig.FILE_DOWNLOAD_PROGRESS_DELAY_MAX
private val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE: Double = NetworkConfig.FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE

/**
 * Turns a framebuffer status code into a log string; any unlisted code gives UNKNOWN.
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

fun <T> String.getRequestExpectedEncryptedObject(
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
                headers?.forEach { addRequestProperty(it.first, it.second) }
                useCaches = false
                connectTimeout = timeout
            }.run {
                // The body is decrypted before logging and parsing, so the log shows plain data
                // and the JSON parser never sees the encrypted text.
                inputStream.bufferedReader().readText().decryptAES256().also {
                    Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this@getRequestExpectedEncryptedObject} STATUS: ${responseCode}," +
                            "\nHEADERS: ${headerFields}\nDATA: ${it}")
                }.also { disconnect() }.let { t = Json { isLenient = true; ignoreUnknownKeys = true }.decodeFromString(type, it) }
            }
        } catch (e: SocketTimeoutException) {
            // Timeouts tried in order are 1000, 5000, 25000, 125000 and 625000 ms, so five
            // attempts at most; a timeout at 625000 ms is rethrown.
            if (timeout < 130000) again = true
            if (again) {
                timeout = timeout * 5

                // timeout / 5 is the value that just expired, because timeout has already been
                // multiplied.
                Log.e("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this} SocketTimeoutException(${timeout / 5}) trying more timeout ($timeout ms)")
            } else throw e
        }
    }

    return t
}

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
                if (EMULATE_NETWORK_DELAY) {
                    // nextLong needs the maximum to be greater than the minimum, otherwise it
                    // throws IllegalArgumentException.
                    val connectDelay = Random.nextLong(NETWORK_CONNECT_DELAY_MIN_MS, NETWORK_CONNECT_DELAY_MAX_MS)
                    val connectRandom = Random.nextDouble(0.0, 1.0)
                    // nextDouble is in [0, 1), so a chance of 1.0 always succeeds and a chance of
                    // 0.0 practically always fails.
                    val connectSuccess = connectRandom <= NETWORK_CONNECT_SUCCESS_CHANCE

                    Log.w("CameraAR-emulate", "connectDelay: $connectDelay connectSuccess: $connectSuccess")
                    Thread.sleep(connectDelay)

                    if (!connectSuccess) throw Exception("Emulated connect exception connectSuccess: $connectSuccess, NETWORK_CONNECT_SUCCESS_CHANCE: ${NETWORK_CONNECT_SUCCESS_CHANCE}")
                }

                Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) STATUS: ${responseCode}," +
                        "\nHEADERS: ${headerFields}")

                // onResponse runs before the file is opened, so it sees the status even when the
                // download then fails.
                onResponse?.invoke(responseCode, headerFields)

                // contentLength is -1 when the length is unknown; coercing to at least 1 keeps max
                // positive, so current may then run past max.
                val max = contentLength.coerceAtLeast(1)
                savedTo.parentFile?.mkdirs()

                FileOutputStream(savedTo).use { stream ->
                    val bufferSize = if (EMULATE_NETWORK_DELAY) NETWORK_FILE_BUFFER_SIZE else 65535
                    val buffer = ByteArray(bufferSize)
                    var read = 0

                    // Reading the stream throws for HTTP error codes, which lands in the catch
                    // below and reaches onError like any other failure.
                    getInputStream().run {
                        if (this is BufferedInputStream) this
                        else BufferedInputStream(this, bufferSize)
                    }.use { input ->
                        while ({ read = input.read(buffer); read }() >= 0) {
                            stream.write(buffer, 0, read)
                            // total keeps the running byte count, so after reads of 65535 and 100
                            // bytes the callback gets 65635.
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

            // onSuccess runs only when no exception occurred, after the connection is closed.
            if (e == null) onSuccess?.invoke(total)
            else if (onError != null) {
                onError.invoke("${e.localizedMessage}\n${e.stackTrace} $e")
            } else throw e
        }
}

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
                inputStream.bufferedReader().readText().also {
                    Log.w("CameraAR-gret", "GET (Thread: ${currentThread().name}) ${this@getRequestExpectedObject} STATUS: ${responseCode}," +
                            "\nHEADERS: ${headerFields}\nDATA: ${it}")
                }.also { disconnect() }.let { t = Json { isLenient = true; ignoreUnknownKeys = true }.decodeFromString(type, it) }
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
