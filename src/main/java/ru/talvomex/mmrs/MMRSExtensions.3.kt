package ru.talvomex.mmrs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import ru.talvomex.mmrs.api.IndexModel
import ru.talvomex.mmrs.api.MediaTableItem

// Performs a GET request and returns the body; on a connect timeout the request is repeated
// with a five times longer timeout until it reaches 130000 ms.
fun String.getRequestExpectedText(
    connectTimeout: Int = 1000
): String {
    // Every SocketTimeoutException is retried with the timeout multiplied by 5. With the default,
    // the attempts use 1000, 5000, 25000, 125000 and 625000 ms, and a timeout on the last one is
    // rethrown.
    Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this")
    val url = this
    var result = ""
    var repeatAgain = true
    var connectTimeout = connectTimeout
    while (repeatAgain) {
        // Cleared on each pass so that only a caught timeout starts another attempt.
        repeatAgain = false
        val getText = {
            val urlConnection =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    useCaches = false
                    this.connectTimeout = connectTimeout
                }
            when {
                // The 5xx check must come before the 4xx check. Both throw with the error body,
                // while 3xx only logs and then reads the normal body.
                urlConnection.responseCode >= 500 -> {
                    Log.e(
                        "CameraAR-gret",
                        "${urlConnection.responseCode}, server error ${urlConnection.headerFields}"
                    )
                    throw Exception("${urlConnection.responseCode} ${urlConnection.responseMessage}\n${urlConnection.errorStream.reader().readText()}")
                }
                urlConnection.responseCode >= 400 -> {
                    Log.e(
                        "CameraAR-gret",
                        "${urlConnection.responseCode}, ${urlConnection.headerFields}"
                    )
                    throw Exception("${urlConnection.responseCode} ${urlConnection.responseMessage}\n${urlConnection.errorStream.reader().readText()}")
                }
                urlConnection.responseCode >= 300 -> {
                    Log.w(
                        "CameraAR-gret",
                        "${urlConnection.responseCode}, ${urlConnection.headerFields}"
                    )
                    null
                }
                else -> null
            }
            val text = urlConnection.inputStream.bufferedReader().readText()
            Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $url STATUS: ${urlConnection.responseCode},\nHEADERS: ${urlConnection.headerFields}\nDATA: $text")
            urlConnection.disconnect()
            text
        }
        try {
            result = getText()
        } catch (e: SocketTimeoutException) {
            repeatAgain = if (connectTimeout < 130000) {
                true
            } else {
                throw e
            }
            Log.e("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $url SocketTimeoutException($connectTimeout) trying more timeout (${connectTimeout * 5} ms)")
            connectTimeout *= 5
        }
    }
    return result
}

fun Context.getRootDir(): String {
    return this.filesDir.canonicalPath
}

fun String.getRootDirectory(
    internal: Boolean = false
): String {
    MyApp.currentActivity?.get().let {
        val ctx =
            if (it != null)
                it
            else
                MyApp.self?.applicationContext
        return if (ctx != null)
            ctx.getRootDir()
        else
            ""
    }
}

val String.sign: String get() {
    // Every "id" is removed and one is put in front, so "5" and "id5" sign the same text.
    val text = "id${this.replace("id", "", false)}"
    var sum = text.toByteArray().sumBy { it.toInt() }
    val md5 = text.md5()
    // Example: "id5" has byte sum 105+100+53 = 258, and 258 % 32 = 2, so the digest characters at
    // 2, 3 and 4 are used.
    val startIndex = sum % 32
    sum = (startIndex + 0) % 32
    // The indices wrap at 32, so a start of 31 picks 31, 0 and 1.
    val index2 = (startIndex + 1) % 32
    val index3 = (startIndex + 2) % 32
    return "${md5[sum]}${text.md5()[index2]}${text.md5()[index3]}"
}

fun IndexModel.getStatParamsMarker(arMapIndex: Int): Map<String, Any> {
    val id = meta.id.getIntPartOfQR()
    val cloud = "cloud=${meta.cloud}".getCloudPartOfQR()
    // This needs a non-null arMap and a non-empty mediaContent. The media type falls back to 0
    // when the table has no entry.
    val content: MediaTableItem? = mediaTable?.get(arMap!![arMapIndex].mediaContent[0])
    return mutableMapOf(
        "cloud" to cloud,
        "id" to id,
        "companyId" to meta.companyId,
        "category" to meta.category,
        "hash" to hash,
        "totalMarkers" to (arMap?.size ?: 0),
        "totalSize" to 0,
        "mediaType" to (content?.type ?: 0),
        "markerNumber" to arMapIndex + 1,
        "device" to Build.MODEL
    )
}

fun IndexModel.getStatParamsQR(
    text: String? = null,
    session: QRActivatorSession? = null
): Map<String, Any?> {
    val id = meta.id.getIntPartOfQR()
    // Text, when given, replaces the meta cloud as the source of the cloud part.
    val cloud = (text ?: "cloud=${meta.cloud}").getCloudPartOfQR()
    val isDemo = session?.isDemo ?: false
    var totalSize = 0
    val mediaTypes = arrayListOf<Int>()
    mediaTable?.forEach {
        totalSize += it.size
        // Each type is listed once and then sorted ascending, so the order of the table does not
        // change the result.
        if (!mediaTypes.contains(it.type)) {
            mediaTypes.add(it.type)
        }
    }
    mediaTypes.sort()
    return mapOf(
        "cloud" to cloud,
        "id" to id,
        "companyId" to meta.companyId,
        "category" to meta.category,
        "hash" to hash,
        "totalMarkers" to (arMap?.size ?: 0),
        "totalSize" to totalSize,
        "mediaTypes" to mediaTypes,
        "device" to Build.MODEL,
        "isDemo" to isDemo
    )
}

fun Activity.getStatusBarHeight(): Int {
    val res = this.resources
    val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        res.getDimensionPixelSize(resourceId)
    } else
        0
}

val IndexModel.table: List<MediaTableItem> get() = mediaTable?.toList() ?: listOf()

fun String.getUsefullPartOfQR(): String {
    // Only the part after the last "=" is kept, and empty segments are dropped. Example:
    // "cloud=/a//b/" gives "a/b".
    val c = if (this.contains("=")) this.split("=").last() else this
    val cc = c.split("/")
    return cc.filter { it != "" }
        .also { cc.dropLast(3) }
        .joinToString("/")
}

fun Context.getVersionAndBuildNumber(): String {
    var version = ""
    try {
        val packageInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        version = "v${packageInfo.versionName}b${packageInfo.versionCode}"
    } catch (error: PackageManager.NameNotFoundException) {
    }
    return version
}


fun String.getVideoFilesDirectory(): String {
    var path = ""
    val tmp = "".getVideoFilesTmpDir()
    tmp?.let {
        it.mkdirs()
        // On Q and later the app's own video folder is returned. Before Q, public DCIM is used
        // unless this is an instant app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            path = it.toString()
        else {
            MyApp.currentActivity?.get().let {
                val ctx = if (it != null)
                    it
                else
                    MyApp.self?.applicationContext
                path = if (ctx != null) {
                    if (ctx.isInstantApp())
                        ctx.filesDir.toString()
                    else
                        @Suppress("DEPRECATION")
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                } else
                    ""
            }
        }
    }
    return path

}

fun String.getVideoFilesTmpDir(): File? {
    MyApp.currentActivity?.get().let {
        val ctx = if (it != null)
            it
        else
            MyApp.self?.applicationContext
        return if (ctx != null)
            File(ctx.filesDir, "video")
        else
            null
    }
}


fun String.glPrintError(TAG: String, prefix: String = ""): Int {
    var result = 0
    val list = arrayListOf<Int>()
    var error = GLES20.glGetError()
    // glGetError reports one flag per call, so it is read until the queue is empty. The last error
    // is returned, or 0 when there is none.
    while (error != GLES20.GL_NO_ERROR) {
        list.add(error)
        error = GLES20.glGetError()
    }
    if (list.isNotEmpty()) {
        result = list.last()
        list.forEach {
            Log.w(
                TAG,
                "${this}${prefix}${if (prefix.isEmpty()) "" else " "}GL_ERROR: ${it.glErrorLabel()}"
            )
        }
    }
    return result
}

fun String.hex2Bin(): ByteArray {
    // Two hex characters make one byte, and an odd final character is ignored. Example: "0aff"
    // gives [10, -1].
    val bin = ByteArray(length / 2)
    for (i in bin.indices) {
        bin[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return bin
}
