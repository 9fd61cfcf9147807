package ru.talvomex.mmrs

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.UrlQuerySanitizer
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.microedition.khronos.egl.EGL10

val EMULATE_NETWORK_DELAY = false
val NETWORK_CONNECT_DELAY_MAX_MS = 2500L
val NETWORK_CONNECT_DELAY_MIN_MS = 10L
val NETWORK_CONNECT_SUCCESS_CHANCE = 0.7
val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS = 125L
val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS = 1L
val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE = 0.8
val NETWORK_FILE_BUFFER_SIZE = 1024

// Expects "<passphrase> <hex encoded ciphertext>".
fun String.decryptAES256(): String {
    if (isEmpty())
        return ""

    val EncryptedArray = split(" ")
    val _KeyIV = EncryptedArray[0].generateRandomKeyIV256()
    val key = _KeyIV[0]
    val iv = _KeyIV[1]
    val encryptedBytes = EncryptedArray[1].hex2Bin()
    val keySpec = SecretKeySpec(key, "AES")
    val ivSpec = IvParameterSpec(iv)
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
    val decryptedBytes = cipher.doFinal(encryptedBytes)
    return String(decryptedBytes)
}

// Derives the AES key and IV from the passphrase through chained MD5 hashes.
fun String.generateRandomKeyIV256(): ArrayList<ByteArray> {
    val hash = md5()
    return arrayListOf((hash.md5() + hash.md5().md5()).hex2Bin(), (this + this).md5().hex2Bin())
}

fun String.effectRelativePath(): String = toHashedFileName()

// Logs every pending EGL error and returns the last one, or EGL_SUCCESS when there was none.
fun String.eglPrintError(egl: EGL10, prefix: String = ""): Int {
    var error = egl.eglGetError()
    val separator = if (prefix.isEmpty()) "" else " "
    var lastError = error
    while (error != EGL10.EGL_SUCCESS) {
        Log.w(this, "$prefix${separator}EGL_ERROR: ${error.eglErrorLabel()}")
        lastError = error
        error = egl.eglGetError()
    }
    return lastError
}

fun Context.getActivationsFile():File {
    val _f = File(getIDDirectoryURL(0))
    val _p = _f.parent
    return if (_p != null) {
        File(_p,"activations.json")
    } else _f
}

fun Context.getIDDirectoryURL(idInt: Int): String {
    return File(this.filesDir, "orders/id" + String.format("%010d", idInt)).canonicalPath
}

fun Context.deleteID(id: Int,silent:Boolean = false): Boolean {
    val _p = getIDDirectoryURL(id)

    return try {
        File(_p).deleteRecursively()
    } catch (e:Exception) {
        if (!silent) {
            val controller = AlertController(this@deleteID)
            controller.displayAlert(R.string.delete_directory_error,controller.context.getString(R.string.delete_directory_error),e.localizedMessage,true,null,10.0)
        }
        false
    }
}

fun Context.getAllFiles(): List<File> = File(getRootDir()).allSubFiles()

fun Activity.getAllCompanyIds() = this.readAllModelsOnDisc().map { it.meta.companyId.toString() }
fun Activity.getNewCompanyIds(oldIds: List<String>) = this.getAllCompanyIds().subtract(oldIds)
fun Activity.getCompanyID(): String {
    val companies = this.getAllCompanyIds().distinct()
    return if (companies.isNotEmpty()) companies[companies.size - 1] else ""
}
fun Context.getDeviceId():String {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val _deviceId = pref.getString("deviceId","0") ?: "0"
    if (_deviceId == "0") {
        val _n =  Date()
        val _tail = "[${_n.getFormattedForDeviceId()}]"
        val _new_device_id = "{${Build.MANUFACTURER}${Build.MODEL}}_[${this.getVersionAndBuildNumber()}]_${_tail}"
        val prefEditor: SharedPreferences.Editor = pref.edit()
        prefEditor.putString("deviceId", _new_device_id)
        prefEditor.commit()
        return _new_device_id
    }
    return _deviceId
}
fun Date.getFormattedForDeviceId():String {
    val _m = SimpleDateFormat("yyyy.MM.dd-HH:mm:ss")
    return _m.format(this)
}

// A QR text without a scheme is parsed as the query part of a placeholder URL.
fun String.getCloudPartOfQR(): Int {
    val sanitizer = UrlQuerySanitizer()
    sanitizer.allowUnregisteredParamaters = true
    sanitizer.parseUrl(if (!contains("://")) "https://dummy.com/?$this" else this)
    val value = sanitizer.getValue("cloud") ?: ""
    if (value.isEmpty()) return 0
    return value.toInt()
}

fun String.getIdFromQR(): String {
    val withoutPrefix = if (contains("id")) replace("id", "") else this
    val lastSegment = if (withoutPrefix.contains("/")) withoutPrefix.split("/").last() else withoutPrefix
    return if (lastSegment.contains("_")) lastSegment.split("_").first() else lastSegment
}

fun String.getIntPartOfQR(): Int {
    val withoutPrefix = if (contains("id")) replace("id", "") else this
    val lastSegment = if (withoutPrefix.contains("/")) withoutPrefix.split("/").last() else withoutPrefix
    val idPart = if (lastSegment.contains("_")) lastSegment.split("_").first() else lastSegment
    return try {
        idPart.toInt()
    } catch (e: Exception) {
        -1
    }
}

fun getMemoryInfo(): String {

    val runtime = Runtime.getRuntime()

    val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
    val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
    val heapPer = usedMemInMB.toDouble() * 100 / maxHeapSizeInMB.toDouble()
    var memoryCounters = "Memory(heap): ${heapPer.toInt()} % ($usedMemInMB / $maxHeapSizeInMB Mb)"
    val memInfo = ActivityManager.MemoryInfo()
    val am = (MyApp.self?.getSystemService(Context.ACTIVITY_SERVICE)) as? ActivityManager
    am?.getMemoryInfo(memInfo)
    val avNmb = (memInfo.totalMem / 1048576L) - (memInfo.availMem / 1048576L)
    memoryCounters += ", Memory(native): ${(avNmb.toDouble() / (memInfo.totalMem / 1048576L) * 100).toInt()} % (${avNmb} / ${memInfo.totalMem / 1048576L} Mb)"
    return memoryCounters
}

val Long.nanoTimeToReadableSec: String
    get() {
        val millis = this / 1000000 % 1000
        return "${this / 1000000000}.${millis.toString().padStart(3, '0')} sec"
    }

fun Activity.getNavigationBarHeight(): Int {
    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
}

val Int.dp: Int
    get() {
        return (this / Resources.getSystem().displayMetrics.density).toInt()
    }

val Int.px: Int
    get() {
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }

fun String.getNewVideoFile(sufix:String = "_",dateTimePattern:String? = "yyyyMMddHHmmss",extension:String = ".mp4"): File {
    val date = java.util.Date()
    var filename = this + sufix + (if (dateTimePattern != null) SimpleDateFormat(dateTimePattern).format(date) else "") + extension

    return File("".getVideoFilesDirectory(),filename)
}
fun String.getNewVideoFileStr(sufix:String = "_",dateTimePattern:String? = "yyyyMMddHHmmss",extension:String = ".mp4"): String {
    return getNewVideoFile(sufix,dateTimePattern,extension).canonicalPath
}
