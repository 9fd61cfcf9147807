package ru.talvomex.mmrs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.gms.instantapps.InstantApps
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.util.regex.Pattern
import kotlin.io.readText
import kotlin.math.absoluteValue
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.api.ARMapItemModel
import ru.talvomex.mmrs.api.MediaTableItem
import ru.talvomex.mmrs.signal.LiveSignal

// Extension helpers: app and thread state checks, preference readers,
// hashing of files and strings, and POST requests with encrypted answers.

val Context.isInstantApp: Boolean
    get() = when {
        // Only API 19 to 22 use the flag test. Every other level, including below 19, goes through
        // InstantApps.
        android.os.Build.VERSION.SDK_INT in 19..22 ->
            applicationInfo.flags and (1 shl 23) == 0

        else -> InstantApps.getPackageManagerCompat(this).isInstantApp
    }

/**
 * This ignores the receiver and tests the calling thread, so any Thread instance gives the same
 * answer.
 */
val Thread.isMain
    get() = Thread.currentThread() == Looper.getMainLooper().thread

val Context.isNewInstant get() = isInstantApp && android.os.Build.VERSION.SDK_INT >= 26
val Context.isOldInstant get() = isInstantApp && android.os.Build.VERSION.SDK_INT < 26

val Thread.isNotMain
    get() = Thread.currentThread() != Looper.getMainLooper().thread

/**
 * The pattern allows 7 to 50 characters after an optional plus, but at least 10 digits are
 * required. "+7 (912) 345-67-89" has 11 and passes, while "123-45-67" matches the pattern yet
 * fails.
 */
fun String.isPhone(): Boolean {
    val p = Pattern.compile("[\\+]?[() 0-9.-]{7,50}")
    val m = p.matcher(trim())
    if (m.matches()) {
        var numCount = 0
        this.forEachIndexed { _, c ->
            if (Character.isDigit(c)) numCount++
        }
        return numCount > 9
    } else return false

}

// phone validation
fun String.isPhoneStrict(): Boolean {
    return android.util.Patterns.PHONE.matcher(trim()).matches()
}

// bool preference getter
fun String.loadBoolVar(defaultValue: Boolean = false): Boolean {
    // Prefers the current activity, falls back to the application context, and returns the default
    // when neither exists.
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getBoolean(this, defaultValue)
    }
    return defaultValue
}

// float preference getter
fun String.loadFloatVar(defaultValue: Float = 0f): Float {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getFloat(this, defaultValue)
    }
    return defaultValue
}

// integer preference getter
fun String.loadIntVar(defaultValue: Int = 0): Int {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getInt(this, defaultValue)
    }
    return defaultValue
}

// long integer preference getter
fun String.loadLongVar(defaultValue: Long = 0L): Long {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getLong(this, defaultValue)
    }
    return defaultValue
}

// String set preference getter
fun String.loadStringSetVar(defaultValue: Set<String> = mutableSetOf()): Set<String> {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getStringSet(this, defaultValue) ?: defaultValue
    }
    return defaultValue
}

// String preference getter
fun String.loadStringVar(defaultValue: String = ""): String {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getString(this, defaultValue) ?: defaultValue
    }
    return defaultValue
}

// Integer preference getter for the key [name], with this value as the default
fun Int.loadVar(name: String): Int {
    val context = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getInt(name, this)
    }
    return this
}

fun ARMapItemModel.markerMediaItem(mediaTable: Array<MediaTableItem>): MediaTableItem? {
    if (marker_i < 0) return null
    if (marker_i >= mediaTable.size) return null

    return mediaTable[marker_i]
}

/**
 * When throwException is false, a failure is only logged. The digest of the bytes read so far is
 * still returned, which for an unreadable file is the digest of no input.
 */
fun File.md5(throwException: Boolean = false): ByteArray {
    val digest = MessageDigest.getInstance("MD5")
    try {
        FileInputStream(this).use { fis ->
            val buffer = ByteArray(8192)
            do {
                val r = fis.read(buffer)
                // read gives -1 at end of stream, and that ends the loop.
                if (r > 0)
                    digest.update(buffer, 0, r)
            } while (r > 0)
        }
    } catch (e: Exception) {
        if (throwException) throw e
        else Log.w("md5", e.toString())
    }
    return digest.digest()
}


// Short md5: 0 gives an empty string, a negative v keeps the first |v| - 1 characters,
// a positive v keeps the last v characters, beyond +-32 the full hash is returned
fun String.md5Short(v: Int): String {
    if (v == 0) return ""
    if (v > 32 || v < -32)
        return this.md5()
    val fullmd5 = this.md5()
    return if (v < 0)
        // With v = -5 this keeps the first 4 characters, and v = -1 gives an empty string.
        fullmd5.substring(0, v.absoluteValue - 1)
    else
        fullmd5.substring(32 - v)
}

// Gets the media table item referenced at position i of this item's media content
fun ARMapItemModel.mediaItemAt(i: Int, mediaTable: Array<MediaTableItem>): MediaTableItem? {
    // Both the position in mediaContent and the stored table index are bounds-checked, so an
    // out-of-range value gives null rather than an exception.
    if (i >= this.mediaContent.count()) return null
    if (i < 0) return null
    val mi = this.mediaContent[i]
    if (mi < 0) return null
    if (mi >= mediaTable.size) return null

    return mediaTable[mi]
}

fun String.observe(livecycle: LifecycleOwner, observer: Observer<Any>) =
    LiveSignal[this].observe(livecycle, observer)

fun String.observeForever(observer: Observer<Any>) =
    LiveSignal[this].observeForever(observer)

fun String.openLink(context: Context) {
    // An empty string only logs a warning. Exceptions other than ActivityNotFoundException
    // propagate.
    if (length > 0) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(this)
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.ActivityNotFoundException), Toast.LENGTH_LONG).show()
        }
    } else {
        Log.w("openlink", "Fail to open link: \"$this\"")
    }
}

/**
 * A file without a parent yields "/name".
 */
fun File.parentAndName(): String =
    "${parentFile?.name ?: ""}/${name}"

/**
 * Sends this URL a POST, decrypts the answer with decryptAES256 and decodes it with responceLike.
 * Only a SocketTimeoutException is retried; any other failure propagates to the caller.
 */
inline fun <reified T> String.postRequestExpectedEncryptedObject(
    responceLike: DeserializationStrategy<T>,
    requestBody: String? = null,
    logoutput: Boolean = false
): T? {
    Log.w(
        "CameraAR-gret",
        "POST (Thread: ${Thread.currentThread().name}) ${this}"
    )
    var t: T? = null
    var tryagain = true
    // Retries use connect timeouts of 1000, 5000, 25000, 125000 and 625000 ms. The fifth timeout
    // is rethrown, because 625000 is not below 130000.
    var currentTimeout = 1000
    while (tryagain) {
        tryagain = false
        try {
            val connection = URL(this).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"

            connection.useCaches = false
            connection.connectTimeout = currentTimeout

            // A null or empty body sends no output, and doOutput stays false.
            if (requestBody?.isNotEmpty() == true) {
                connection.doOutput = true
                val os = OutputStreamWriter(connection.outputStream)
                os.write(requestBody)
                os.flush()

                Log.w(
                    "CameraAR-gret",
                    "POST (Thread: ${Thread.currentThread().name}) ${this} BODY_UPLOADED: \"$requestBody\""
                )
            }
            // The whole answer is read before disconnecting. The status and headers are logged
            // only after that read.
            val stream = connection.inputStream

            val rawData = stream.reader(Charsets.UTF_8).readText()

            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}) $connection STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $rawData"
            )
            connection.disconnect()

            if (logoutput)
                Log.w(QRActivator.TAG, "$connection output\n$rawData")

            val json = Json {
                ignoreUnknownKeys = true
                isLenient = true
            }
            // The text is decrypted first, because the server's JSON is only readable after
            // decryptAES256.
            t = json.decodeFromString(responceLike, rawData.decryptAES256())
        } catch (ste: SocketTimeoutException) {
            // Retry with a five times longer timeout until it reaches 130000 ms
            if (currentTimeout < 130000)
                tryagain = true
            if (!tryagain)
                throw ste
            Log.e(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}, priority: ${Thread.currentThread().priority}/10) ${this} SocketTimeoutException($currentTimeout) trying more timeout (${currentTimeout * 5} ms)"
            )

            currentTimeout *= 5
        }
    }
    return t
}
