package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.opengl.GLES30
import android.util.Log
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.api.ButtonModelBase
import ru.talvomex.mmrs.signal.LiveSignal
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.microedition.khronos.egl.EGL10
import kotlin.math.max
import kotlin.math.min

fun String.weakObserve(
    livecycle: LifecycleOwner,
    observer: Observer<Any>
) {
    // The receiver string is the key of the LiveSignal being observed.
    LiveSignal.get(this).weakObserve(livecycle, observer)
}

/**
 * save bitmap (like screenshot)
 */
@Throws(IOException::class)
fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): File {
    // use closes the stream even if compress throws. The file is returned for chaining.
    FileOutputStream(this).use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
    return this
}

fun ButtonModelBase.checkSize(value: Int): Boolean {
    // With no size or no image there is nothing to compare against, so any value passes.
    val szVal = size ?: return true
    val imgVal = image ?: return true
    // A non-null configFileSize result takes precedence over size. size is only compared when that
    // result is null.
    return value.configFileSize(imgVal)?.let {
        value == it
    } ?: (value == szVal)
}

/**
 * Clamps into [a, b]: 5f.crop(0f, 1f) is 1f and -2f.crop(0f, 1f) is 0f. If a > b, the result is
 * always a.
 */
fun Float.crop(a: Float, b: Float): Float = max(a, min(this, b))

fun String.reportEvent(params: Map<String, Any>?) {
    // Params may be null; the posted map then carries a null under KEY_PARAMS.
    let { name ->
        SIGNAL_ON_REPORT_EVENT.postValue(mapOf(
            KEY_NAME to name,
            KEY_PARAMS to params
        ))
    }
}

/**
 * open system sharing wnd for send File (for example saved screenshot)
 */
fun File.share(title: String, mime: String = "application/octet-stream", context: Activity?): File {
    try {
        val path = path
        // With a null context nothing is shared, and the file is still returned.
        context?.let { ctx->
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", File(path))
            val sharing = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // An empty mime leaves the intent type unset.
                if (mime.isNotEmpty()) {
                    type = mime
                }
            }
            ctx.startActivity(Intent.createChooser(sharing, title))
        }
    } catch (e: Exception) {
        Log.w("share", "File.share fail with error ${e.localizedMessage}")
    }
    return this
}

fun Activity.configureCatalogIcon(badged: Boolean) {
    val selected = KEY_PAGE_CATALOG.loadBoolVar(false)
    val whited = KEY_PAGE_CAMERA.loadBoolVar(true)
    // whited is passed for both the whited and ignoreDrakMode arguments, so the white variant
    // always uses its ignore-dark-mode drawable here.
    configureCatalogIcon(badged, selected, whited, whited)
}

fun Activity.configureCatalogIcon(
    badged: Boolean,
    selected: Boolean,
    whited: Boolean,
    ignoreDrakMode: Boolean
) {
    // Branch order matters: selected wins over whited. Only badged icons pick a different drawable
    // for instant and non-instant apps.
    val icon = resources.getDrawable(
        when {
            badged && selected -> if (ignoreDrakMode) {
                if (isInstantApp()) R.drawable.icon_catalog1bb else R.drawable.icon_catalog1bbr
            } else if (isInstantApp()) R.drawable.icon_catalog1b else R.drawable.icon_catalog1br
            badged && !selected && whited -> if (ignoreDrakMode) {
                if (isInstantApp()) R.drawable.icon_catalog1ww else R.drawable.icon_catalog1wwr
            } else if (isInstantApp()) R.drawable.icon_catalog1w else R.drawable.icon_catalog1wr
            badged && !selected && !whited -> {
                if (isInstantApp()) R.drawable.icon_catalog1 else R.drawable.icon_catalog1r
            }
            !badged && selected -> if (ignoreDrakMode) R.drawable.icon_catalog1bb else R.drawable.icon_catalog1b
            !badged && !selected && whited -> if (ignoreDrakMode) R.drawable.icon_catalog1ww else R.drawable.icon_catalog1w
            else -> R.drawable.icon_catalog1
        }
    )
    // A layout without contactsMenuIcon makes this a silent no-op.
    findViewById<ImageView>(R.id.contactsMenuIcon)?.setImageDrawable(icon)
}

@Throws(NoSuchAlgorithmException::class)
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // The signum of 1 keeps the digest non-negative. toString(16) drops leading zero nibbles, so
    // padStart restores the fixed 32 hex characters (for example "0ab…" rather than "ab…").
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

@Throws(IOException::class)
fun <T : Any> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<T>,
    requestBody: String?,
    headers: List<Pair<String, String>>? = null,
    logoutput: Boolean = false
): T? {
    val thr = Thread.currentThread()
    Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this")
    // Connect timeouts run 1000, 5000, 25000, 125000 and 625000 ms. After 125000 fails, 625000 is
    // still tried because 125000 < 130000. Only a timeout at 625000 is rethrown, so there are at
    // most five attempts.
    var retryOnTimeout = true
    var timeout = 1000
    var result : T? = null
    // on a connect timeout the request is repeated with a five times longer timeout
    while (retryOnTimeout) {
        try {
            // Cleared first so a successful pass, or any exception other than
            // SocketTimeoutException, leaves the loop.
            retryOnTimeout = false
            (URL(this).openConnection() as HttpURLConnection).let { connection ->
                connection.requestMethod = "POST"
                connection.useCaches = false
                connection.connectTimeout = timeout
                headers?.let { headers->
                    headers.forEach { connection.addRequestProperty(it.first, it.second) }
                }
                // An empty or null body is never written, and doOutput is only set when there is a
                // body, so such requests go out with no payload.
                if (!requestBody.isNullOrEmpty()) {
                    connection.doOutput = true
                    OutputStreamWriter(connection.outputStream).apply {
                        write(requestBody)
                        flush()
                    }
                    val thr = Thread.currentThread()
                    Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this BODY_UPLOADED: \"$requestBody\"")
                }
                // For an HTTP error status, HttpURLConnection throws IOException here, so the
                // response is not decoded and the call does not return null.
                val data = connection.inputStream.bufferedReader().readText()
                val thr = Thread.currentThread()
                Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $data")
                connection.disconnect()
                if (logoutput) {
                    Log.w(QRActivator.TAG, connection.toString() + " output\n" + data)
                }
                // Fields in the response that T does not declare are ignored. Missing required
                // fields or malformed JSON still make decodeFromString throw.
                result = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, data)
            }
        } catch (e : SocketTimeoutException) {
            retryOnTimeout = timeout < 130000
            if (retryOnTimeout) {
                val thr1 = Thread.currentThread()
                val thr2 = Thread.currentThread()
                Log.e("CameraAR-gret", "POST (Thread: ${thr1.name}, priority: ${thr2.priority}/10) $this SocketTimeoutException(${timeout}) trying more timeout (${timeout*5} ms)")
                timeout *= 5
            } else throw e
        }
    }
    return result
}

fun Int.convertToSplitInstallErrorCodeDescription(): String {
    return when (this) {
        // Both NO_ERROR and unmapped codes give an empty description, so an empty result cannot
        // tell them apart.
        SplitInstallErrorCode.NO_ERROR -> ""
        SplitInstallErrorCode.MODULE_UNAVAILABLE -> "A requested module is not available (to this user/device, for the installed apk)"
        SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> "Too many sessions are running for current app, existing sessions must be resolved first."
        SplitInstallErrorCode.INVALID_REQUEST -> "Request is otherwise invalid."
        SplitInstallErrorCode.SESSION_NOT_FOUND -> "Requested session is not found."
        SplitInstallErrorCode.API_NOT_AVAILABLE -> "Split Install API is not available."
        SplitInstallErrorCode.NETWORK_ERROR -> "Network error: unable to obtain split details."
        SplitInstallErrorCode.ACCESS_DENIED -> "Download not permitted under current device circumstances (e.g. in background)"
        SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> "Requested session contains modules from an existing active session and also new modules."
        SplitInstallErrorCode.SERVICE_DIED -> "Service handling split install has died.\nThis error code will be sent with session id = -1 and failed session status when the service\nhandling split install has died. Upon receiving this error code the app should retry the\nrequest."
        SplitInstallErrorCode.INSUFFICIENT_STORAGE -> "Install failed due to insufficient storage"
        SplitInstallErrorCode.PLAY_STORE_NOT_FOUND -> "The Play Store app is either not installed or not the official version."
        SplitInstallErrorCode.APP_NOT_OWNED -> "The app is not owned by any user on this device. An app is \"owned\" if it has been acquired from Play."
        SplitInstallErrorCode.INTERNAL_ERROR -> "Unknown error processing split install"
        SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR -> "Signature verification error when invoking SplitCompat."
        SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR -> "Error in SplitCompat emulation."
        SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR -> "Error in copying files for SplitCompat."
        else -> ""
    }
}

fun Int.convertToSplitInstallErrorCodeName(): String {
    return when (this) {
        // Unmapped codes give "UNDEFINED_ERROR", unlike the empty description above.
        SplitInstallErrorCode.NO_ERROR -> "NO_ERROR"
        SplitInstallErrorCode.MODULE_UNAVAILABLE -> "MODULE_UNAVAILABLE"
        SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> "ACTIVE_SESSIONS_LIMIT_EXCEEDED"
        SplitInstallErrorCode.INVALID_REQUEST -> "INVALID_REQUEST"
        SplitInstallErrorCode.SESSION_NOT_FOUND -> "SESSION_NOT_FOUND"
        SplitInstallErrorCode.API_NOT_AVAILABLE -> "API_NOT_AVAILABLE"
        SplitInstallErrorCode.NETWORK_ERROR -> "NETWORK_ERROR"
        SplitInstallErrorCode.ACCESS_DENIED -> "ACCESS_DENIED"
        SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> "INCOMPATIBLE_WITH_EXISTING_SESSION"
        SplitInstallErrorCode.SERVICE_DIED -> "SERVICE_DIED"
        SplitInstallErrorCode.INSUFFICIENT_STORAGE -> "INSUFFICIENT_STORAGE"
        SplitInstallErrorCode.PLAY_STORE_NOT_FOUND -> "PLAY_STORE_NOT_FOUND"
        SplitInstallErrorCode.APP_NOT_OWNED -> "APP_NOT_OWNED"
        SplitInstallErrorCode.INTERNAL_ERROR -> "INTERNAL_ERROR"
        SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR -> "SPLITCOMPAT_VERIFICATION_ERROR"
        SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR -> "SPLITCOMPAT_EMULATION_ERROR"
        SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR -> "SPLITCOMPAT_COPY_ERROR"
        else -> "UNDEFINED_ERROR"
    }
}

fun Int.convertToSplitInstallStatusName(): String = when (this) {
    SplitInstallSessionStatus.PENDING -> "PENDING"
    SplitInstallSessionStatus.DOWNLOADING -> "DOWNLOADING"
    SplitInstallSessionStatus.DOWNLOADED -> "DOWNLOADED"
    SplitInstallSessionStatus.INSTALLING -> "INSTALLING"
    SplitInstallSessionStatus.INSTALLED -> "INSTALLED"
    SplitInstallSessionStatus.FAILED -> "FAILED"
    SplitInstallSessionStatus.CANCELED -> "CANCELED"
    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> "REQUIRES_USER_CONFIRMATION"
    SplitInstallSessionStatus.CANCELING -> "CANCELING"
    else -> "UNKNOWN"
}

fun Int.eglErrorLabel() = when(this) {
    EGL10.EGL_SUCCESS->"EGL_SUCCESS"
    EGL10.EGL_NOT_INITIALIZED->"EGL_NOT_INITIALIZED"
    EGL10.EGL_BAD_ACCESS->"EGL_BAD_ACCESS"
    EGL10.EGL_BAD_ALLOC->"EGL_BAD_ALLOC"
    EGL10.EGL_BAD_ATTRIBUTE->"EGL_BAD_ATTRIBUTE"
    EGL10.EGL_BAD_CONFIG->"EGL_BAD_CONFIG"
    EGL10.EGL_BAD_CONTEXT->"EGL_BAD_CONTEXT"
    EGL10.EGL_BAD_CURRENT_SURFACE->"EGL_BAD_CURRENT_SURFACE"
    EGL10.EGL_BAD_DISPLAY->"EGL_BAD_DISPLAY"
    EGL10.EGL_BAD_MATCH->"EGL_BAD_MATCH"
    EGL10.EGL_BAD_NATIVE_PIXMAP->"EGL_BAD_NATIVE_PIXMAP"
    EGL10.EGL_BAD_NATIVE_WINDOW->"EGL_BAD_NATIVE_WINDOW"
    EGL10.EGL_BAD_PARAMETER->"EGL_BAD_PARAMETER"
    EGL10.EGL_BAD_SURFACE->"EGL_BAD_SURFACE"
    EGL10.EGL_CONTEXT_LOST->"EGL_CONTEXT_LOST"
    else->"UNKNOWN"
}

fun Int.glErrorDescr() = when(this) {
    GLES30.GL_INVALID_ENUM->"GL_INVALID_ENUM 0x0500 Given when an enumeration parameter is not a legal enumeration for that function. This is given only for local problems; if the spec allows the enumeration in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead."
    GLES30.GL_INVALID_VALUE->"GL_INVALID_VALUE 0x0501 Given when a value parameter is not a legal value for that function. This is only given for local problems; if the spec allows the value in certain circumstances, where other parameters or state dictate those circumstances, then GL_INVALID_OPERATION is the result instead."
    GLES30.GL_INVALID_OPERATION->"GL_INVALID_OPERATION 0x0502 Given when the set of state for a command is not legal for the parameters given to that command. It is also given for commands where combinations of parameters define what the legal parameters are."
    0x0503->"GL_STACK_OVERFLOW 0x0503 Given when a stack pushing operation cannot be done because it would overflow the limit of that stack's size."
    0x0504->"GL_STACK_UNDERFLOW 0x0504 Given when a stack popping operation cannot be done because the stack is already at its lowest point."
    GLES30.GL_OUT_OF_MEMORY->"GL_OUT_OF_MEMORY 0x0505 Given when performing an operation that can allocate memory, and the memory cannot be allocated. The results of OpenGL functions that return this error are undefined; it is allowable for partial execution of an operation to happen in this circumstance."
    0x8031->"GL_TABLE_TOO_LARGE1"
    GLES30.GL_INVALID_FRAMEBUFFER_OPERATION->"GL_INVALID_FRAMEBUFFER_OPERATION 0x0506 Given when doing anything that would attempt to read from or write/render to a framebuffer that is not complete."
    0x0507->"GL_CONTEXT_LOST 0x0507 (with OpenGL 4.5 or ARB_KHR_robustness) Given if the OpenGL context has been lost, due to a graphics card reset."
    else->"GL_UNKNOWN"
}

// the label is the first word of the description
fun Int.glErrorLabel() = glErrorDescr().let { items->
    items.indexOf(' ').let {
        // Strings without a space come back whole, e.g. "GL_UNKNOWN" for unmapped codes.
        if (it < 0) items else items.substring(0, it)
    }
}

/**
 * Returns the smallest power of two strictly greater than the receiver, so an exact power still
 * doubles: 4 gives 8, 5 gives 8, and 0 or any negative value gives 1.
 */
fun Int.nextPowerOf2(): Int {
    var result = 1
    while (this >= result) {
        result = result shl 1
    }
    return result
}
