/*
 * Gathers the app's top-level extension helpers into one multifile facade class: file and gallery
 * handling for order data and recorded videos, hashing and hex conversion, parsing of QR texts and
 * links, preference storage, blocking HTTP requests, split-module installation, and small view,
 * bitmap and GL utilities. Many helpers that need a Context and are given none take the current
 * activity from MyApp.currentActivity and fall back to the application context, so they can be
 * called from any thread once the app object exists. Order data lives under
 * filesDir/orders/idNNNNNNNNNN, a path built by getIDDirectoryURL and used by the activation,
 * deletion and listing helpers. The GET helper and both typed POST helpers open a fresh
 * HttpURLConnection for each attempt and repeat it after a connect timeout with a five times
 * longer timeout. Events and state pass through LiveSignal channels named by strings, which
 * setValue, observe and weakObserve wrap.
 */
@file:JvmMultifileClass
@file:JvmName("MMRSExtensionsKt")

package ru.talvomex.mmrs

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.experimental.xor
import kotlin.math.max
import kotlin.math.min
import api.model.MediaTableItem
import app.config.ConfigStore
import android.app.ActivityManager
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.UrlQuerySanitizer
import android.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGL11
import android.content.pm.PackageManager
import android.opengl.GLES20
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import api.model.IndexModel
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.os.BuildCompat
import com.google.android.play.core.splitinstall.SplitInstallException
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.text.StringCharacterIterator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.gms.instantapps.InstantApps
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.regex.Pattern
import kotlin.io.readText
import kotlin.math.absoluteValue
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import api.model.ArMapItem
import ru.talvomex.mmrs.signal.LiveSignal
import android.graphics.Rect
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import android.opengl.GLES30
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import api.model.ButtonModelBase
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.NoSuchAlgorithmException
import android.os.VibrationEffect
import android.os.Vibrator
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

//----------------------------------------------------------------
fun FragmentActivity.FRAGMENT_CLEAR_BACK_STACK() {
	// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry; the
	// pop is queued, so the fragment manager applies it asynchronously rather than before this
	// returns.
	supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

//----------------------------------------------------------------
// The shared decoder: unknown keys skipped, lenient syntax, unusable values coerced to defaults.
val json = Json(builderAction = JsonConfigurator)

//----------------------------------------------------------------
fun <T : Any> T.accessField(fieldName: String): Any? {
	// Reflection looks only at fields declared on the receiver's exact runtime class, so a field
	// inherited from a superclass throws NoSuchFieldException; isAccessible lets private fields be
	// read, and primitive values come back boxed.
	return this::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.get(this)
}

//----------------------------------------------------------------
fun File.addImageToGallery(mime: String, context: Context) {
	// Only a MediaStore row is created, and it points at the file's absolute path through DATA; no
	// bytes are copied, so the file must stay where it is. The Uri returned by insert is dropped.
	val values: ContentValues = ContentValues().apply {
		// DATE_TAKEN is set only on Android 10 (Q) and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

		put(MediaStore.Images.Media.MIME_TYPE, mime)
		put(MediaStore.Images.Media.DATA, absolutePath)
	}

	context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

//----------------------------------------------------------------
fun File.addVideoToGallery(mime: String, context: Context) {
	val values = ContentValues().apply {
		// Both branches below put "video/mp4" after this, so that is the MIME type the row stores,
		// and the mime argument ends up only in the log lines.
		put(MediaStore.Video.Media.MIME_TYPE, mime)

		// On Q and newer the provider creates its own file under DCIM from RELATIVE_PATH, and the
		// bytes are copied into it below; before Q the row just points at this file through DATA,
		// as in addImageToGallery.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
			put(MediaStore.Video.Media.DISPLAY_NAME, name)
			put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
			put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
		} else {
			put(MediaStore.Video.Media.DISPLAY_NAME, name)
			put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
			put(MediaStore.Video.Media.DATA, absolutePath)
		}
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		// A missing resolver ends the call without inserting anything.
		val cr: ContentResolver = context.contentResolver ?: return
		val resultUri: Uri? = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
		Log.w("CameraAR-ext", "File.addVideoToGallery(mime: \"$mime\") path: \"$absolutePath\" resultUri: \"$resultUri\"")

		// A null Uri means the insert was refused; then nothing is copied and the method only
		// logs.
		if (resultUri != null) {
			var outputStream: OutputStream? = null
			var inputStream: InputStream? = null
			try {
				// openOutputStream can yield null, in which case the input file is never opened
				// and the row stays without content.
				outputStream = cr.openOutputStream(resultUri)
				if (outputStream != null) {
					inputStream = this.inputStream()
					inputStream.copyTo(outputStream)
				}
			} catch (e: Exception) {
				Log.e("CameraAR-ext", "fail to copy file (size: ${length().humanReadableByteCount()}) to (\"$resultUri\" <- \"$absolutePath\") because: $e")
				// Deleting the row after a failed copy keeps a half-written video out of the
				// gallery.
				cr.delete(resultUri, null, null)
			} finally {
				// Each close has its own try, so a failure closing the output stream still lets
				// the input stream be closed.
				try {
					outputStream?.close()
				} catch (e: Exception) {
					Log.e("CameraAR-ext", "fail to close outputStream to (\"$resultUri\") because: $e")
				}
				try {
					inputStream?.close()
				} catch (e: Exception) {
					Log.e("CameraAR-ext", "fail to close inputStream to (\"$absolutePath\") because: $e")
				}
			}
		}
	} else {
		// Before Q the insert alone registers the existing file; its result is only logged.
		val result: Uri? = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
		Log.w("CameraAR-ext", "File.addVideoToGallery(mime: \"$mime\") path: \"$absolutePath\" result: \"$result\"")
	}
}

//----------------------------------------------------------------
fun File.allSubFiles(): List<File> {
	// walk() visits the tree top-down and includes the root directory; the filter keeps only
	// regular files.
	return walk()
		.filter {
			// All checks are case-insensitive through uppercase(). Dropped, for example: files
			// under a "__MACOSX" folder, hidden names such as "._a.png",
			// ".../id0000000001/assets/a.png" (parent ends in /ASSETS), ".../models/sub/m.glb"
			// (parent contains /MODELS/), and any "Thumbs.db" or name starting with ASSET_HOLDER.
			it.isFile &&
				!it.parent.uppercase().contains("_MACOSX") &&
				!it.name.uppercase().contains("_MACOSX") &&
				!it.name.startsWith(".") &&
				it.name != "Thumbs.db" &&
				it.parent != null &&
				!it.parent.uppercase().endsWith("/ASSETS") && // EXCLUDE ASSETS FOLDER
				!it.parent.uppercase().contains("/ASSETS/") && // EXCLUDE ASSETS FOLDER
				!it.parent.uppercase().endsWith("/MODELS") && // EXCLUDE MODELS FOLDER
				!it.parent.uppercase().contains("/MODELS/") && // EXCLUDE MODELS FOLDER
				!it.name.uppercase().startsWith("ASSET_HOLDER")
		}
		.toList()
}

//----------------------------------------------------------------
// Reads the file line by line until the end or until action returns true.
fun File.bufferedForEachLine(charset: Charset, action: (line: String) -> Boolean) {
	bufferedReader(charset).use { reader ->
		do {
			// readLine returns null at the end of input, which ends the loop before action sees
			// it, so action is never called for an empty file. The use block closes the reader
			// also when action throws.
			val line = reader.readLine()
		} while (line != null && !action(line))
	}
}

//----------------------------------------------------------------
fun ByteArray.bin2Hex(): String {
	// Each byte becomes two upper-case hex digits; Formatter treats a negative Byte as unsigned,
	// so -1 gives "FF" and [1, -1] gives "01FF".
	return this.joinToString("") { "%02X".format(it) }
}

//----------------------------------------------------------------
fun ByteArray.bin2HexRaw(): String {
	// Same as bin2Hex in lower case: [1, -1] gives "01ff".
	return this.joinToString("") { "%02x".format(it) }
}

//----------------------------------------------------------------
fun MediaTableItem.checkSize(value: Int): Boolean {
	// The receiver of configFileSize is not read; the lookup is by relativePath in the cached
	// config. A size listed there decides, and only when the config has no entry or is not loaded
	// does the item's own size decide.
	value.configFileSize(relativePath)?.let { return value == it }

	return value == size
}

//----------------------------------------------------------------
fun Activity.coloredStatusAndNavigation(@ColorInt statusColor: Int = 0x00000000, @ColorInt navColor: Int = 0x00000000) {
	// Nothing happens without a window. On Lollipop and newer the only effect is the
	// translucent-navigation flag, set when navColor is non-zero and cleared when it is zero.
	window?.let { w ->
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, navColor != 0)
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//make full transparent statusBar
			setWindowFlag(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				true
			)
			// On KitKat these layout flags let content draw under the now translucent status and
			// navigation bars; below KitKat neither branch runs.
			w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		}
	}
}

//----------------------------------------------------------------
fun Activity.configureCatalogIcon() {
	// The badge shows when the catalog badge key is set or when the first-time key has never been
	// saved, since that key defaults to true.
	val badged = KEY_BADGE_CATALOG.loadBoolVar(false) || KEY_BADGE_FIRST_TIME.loadBoolVar(true)
	val selected = KEY_PAGE_CATALOG.loadBoolVar(false)
	// Whether the camera page is active picks the white icon variants and is passed both as whited
	// and as ignoreDrakMode; here a missing camera key counts as false, while the one-argument
	// overload treats it as true.
	val whited = KEY_PAGE_CAMERA.loadBoolVar(false)
	configureCatalogIcon(
		badged,
		selected,
		whited,
		whited
	)
}

//----------------------------------------------------------------
fun View.convertToBitmap(): Bitmap {
	// The spec is built with UNSPECIFIED as both size and mode, so measure() lets the view take
	// its wanted size in each direction; layout at the origin gives the views their positions
	// before draw().
	val widthUnspecified: Int = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
	measure(widthUnspecified, widthUnspecified)
	layout(0, 0, measuredWidth, measuredHeight)

	// Bitmap.createBitmap throws IllegalArgumentException when the measured width or height is 0,
	// as for an empty view.
	val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
	// The bitmap starts fully transparent, so areas the view does not paint stay clear.
	bitmap.eraseColor(0x00000000)

	val canvas = Canvas(bitmap)
	draw(canvas)

	return bitmap
}

//----------------------------------------------------------------
fun ByteArray.combine(value: ByteArray): ByteArray {
	// value is a key repeated over the receiver; an empty key with a non-empty receiver fails with
	// a division by zero in i % len.
	val len = value.size
	val out = ByteArray(size)
	for (i in indices) {
		// Example: [0x01, 0x02, 0x03] combined with [0xFF] gives [0xFE, 0xFD, 0xFC]; combining
		// that result with the same key restores the input.
		out[i] = (this[i] xor value[i % len])
	}
	return out
}

//----------------------------------------------------------------
fun String.convertToEmailLink(): String {
	if (this.isBlank()) return this

	return if (!startsWith("mailto:")) "mailto:$this"
	else this
}

//----------------------------------------------------------------
fun String.convertToHtmlLink(): String {
	if (this.isBlank()) return this

	return if (!startsWith("http://") && !startsWith("https://")) "http://$this"
	else this
}

//----------------------------------------------------------------
fun String.convertToPhoneLink(): String {
	// Every character other than digits and '+' is dropped, wherever the '+' stands: "+1 (234)
	// 567-89-00" becomes "tel:+12345678900".
	if (this.isBlank()) return this

	return "tel:" + this.filter { "+0123456789".contains(it) }
}

//----------------------------------------------------------------
fun Int.crop(a: Int, b: Int): Int {
	// When a >= b the lower bound a is returned as is, e.g. 15.crop(10, 0) gives 10.
	if (a >= b)
		return a

	// Otherwise the value is clamped: 15.crop(0, 10) gives 10 and -3.crop(0, 10) gives 0.
	return max(a, min(this, b))
}

//----------------------------------------------------------------
fun Int.configBGType(key: String): String? {
	// The Int receiver is not read; the result is the bg of the first effect whose file equals
	// key, or null when the config is not cached or lists no such file.
	val config = ConfigStore.cached

	return config?.effects?.find { it.file == key }?.bg
}

//----------------------------------------------------------------
fun Int.configFileSize(key: String): Int? {
	// Returns the listed size the same way; both checkSize helpers fall back to their own size
	// when this is null.
	val config = ConfigStore.cached

	return config?.effects?.find { it.file == key }?.size
}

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
    // Empty input yields an empty string without touching the cipher.
    if (isEmpty())
        return ""

    // The first part is the passphrase and the second the hex ciphertext; text without a space
    // fails with IndexOutOfBoundsException at index 1, and parts after a second space are ignored.
    val EncryptedArray = split(" ")
    // Key and IV come from the passphrase alone, so the same passphrase always yields the same
    // pair.
    val _KeyIV = EncryptedArray[0].generateRandomKeyIV256()
    val key = _KeyIV[0]
    val iv = _KeyIV[1]
    val encryptedBytes = EncryptedArray[1].hex2Bin()
    val keySpec = SecretKeySpec(key, "AES")
    val ivSpec = IvParameterSpec(iv)
    // CBC with PKCS7 padding; a wrong key or damaged ciphertext usually surfaces as
    // BadPaddingException from doFinal.
    val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
    val decryptedBytes = cipher.doFinal(encryptedBytes)
    // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
    return String(decryptedBytes)
}

// Derives the AES key and IV from the passphrase through chained MD5 hashes.
fun String.generateRandomKeyIV256(): ArrayList<ByteArray> {
    // Key: the hex of md5(md5(p)) followed by the hex of md5(md5(md5(p))), 64 hex digits that
    // hex2Bin turns into 32 bytes, an AES-256 key. IV: md5 of the passphrase written twice, 32 hex
    // digits or 16 bytes, one AES block. Nothing here is random; equal passphrases give equal
    // output.
    val hash = md5()
    return arrayListOf((hash.md5() + hash.md5().md5()).hex2Bin(), (this + this).md5().hex2Bin())
}

/**
 * Example: "video.mp4" gives six hex digits of the whole name's md5 followed by ".mp4".
 */
fun String.effectRelativePath(): String = toHashedFileName()

// Logs every pending EGL error and returns the last one, or EGL_SUCCESS when there was none.
fun String.eglPrintError(egl: EGL10, prefix: String = ""): Int {
    // The receiver is the log tag; each pass logs one error by its label and lastError keeps it
    // for the return value.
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
    // Example: getIDDirectoryURL(0) gives ".../files/orders/id0000000000", whose parent is
    // ".../files/orders", so the result is ".../files/orders/activations.json"; the id directory
    // itself is returned only when it has no parent.
    val _f = File(getIDDirectoryURL(0))
    val _p = _f.parent
    return if (_p != null) {
        File(_p,"activations.json")
    } else _f
}

fun Context.getIDDirectoryURL(idInt: Int): String {
    // %010d pads to ten characters: 42 gives "id0000000042" and -5 gives "id-000000005".
    // canonicalPath resolves ".." and links and can throw IOException.
    return File(this.filesDir, "orders/id" + String.format("%010d", idInt)).canonicalPath
}

fun Context.deleteID(id: Int,silent:Boolean = false): Boolean {
    val _p = getIDDirectoryURL(id)

    return try {
        // deleteRecursively returns false, without throwing, when some entries could not be
        // removed; the dialog path covers only exceptions, and silent skips it.
        File(_p).deleteRecursively()
    } catch (e:Exception) {
        if (!silent) {
            val controller = DialogManager(this@deleteID)
            DialogManager.showDialog(controller,R.string.delete_directory_error,controller.context.getString(R.string.delete_directory_error),e.localizedMessage,null,10.0)
        }
        false
    }
}

/**
 * Lists every file under filesDir after the exclusions of allSubFiles (system clutter, assets and
 * models folders).
 */
fun Context.getAllFiles(): List<File> = File(getRootDir()).allSubFiles()

/**
 * Ids come from readAllModelsOnDisc in its order; duplicates are kept here and removed by
 * getCompanyID.
 */
fun Activity.getAllCompanyIds() = this.readAllModelsOnDisc().map { it.meta.companyId.toString() }
/**
 * subtract returns a Set of the ids found on disk but not in oldIds.
 */
fun Activity.getNewCompanyIds(oldIds: List<String>) = this.getAllCompanyIds().subtract(oldIds)
fun Activity.getCompanyID(): String {
    // distinct keeps the first occurrence of each id, so the result is the last company to appear
    // for the first time; "" when no models are stored.
    val companies = this.getAllCompanyIds().distinct()
    return if (companies.isNotEmpty()) companies[companies.size - 1] else ""
}
/**
 * The id is built on the first call and read back from the default preferences afterwards; the
 * stored default "0" stands for not yet created.
 */
fun Context.getAppDeviceId():String {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val _deviceId = pref.getString("deviceId","0") ?: "0"
    if (_deviceId == "0") {
        val _n =  Date()
        val _tail = "[${_n.getFormattedForDeviceId()}]"
        // Shape: "{<manufacturer><model>}_[v<versionName>b<versionCode>]_[yyyy.MM.dd-HH:mm:ss]",
        // with the time of the first call in the default time zone.
        val _new_device_id = "{${Build.MANUFACTURER}${Build.MODEL}}_[${this.getVersionAndBuildNumber()}]_${_tail}"
        val prefEditor: SharedPreferences.Editor = pref.edit()
        prefEditor.putString("deviceId", _new_device_id)
        // commit writes synchronously, so a call right after this already reads the stored id.
        prefEditor.commit()
        return _new_device_id
    }
    return _deviceId
}
fun Date.getFormattedForDeviceId():String {
    // SimpleDateFormat is not thread-safe; a new instance per call means none is shared. It uses
    // the default locale and time zone.
    val _m = SimpleDateFormat("yyyy.MM.dd-HH:mm:ss")
    return _m.format(this)
}

// A QR text without a scheme is parsed as the query part of a placeholder URL.
fun String.getCloudPartOfQR(): Int {
    val sanitizer = UrlQuerySanitizer()
    // Without allowUnregisteredParamaters the sanitizer keeps only registered parameters, and none
    // is registered here.
    sanitizer.allowUnregisteredParamaters = true
    sanitizer.parseUrl(if (!contains("://")) "https://dummy.com/?$this" else this)
    val value = sanitizer.getValue("cloud") ?: ""
    // A missing or non-numeric cloud value gives 0.
    if (value.isEmpty()) return 0
    return value.toIntOrNull() ?: 0
}

fun String.getIdFromQR(): String {
    // replace removes every "id" anywhere in the text, not only a prefix. Example: "abc/id57_x"
    // becomes "abc/57_x", its last segment "57_x", and the part before the first '_' is "57".
    val withoutPrefix = if (contains("id")) replace("id", "") else this
    val lastSegment = if (withoutPrefix.contains("/")) withoutPrefix.split("/").last() else withoutPrefix
    return if (lastSegment.contains("_")) lastSegment.split("_").first() else lastSegment
}

/**
 * Same steps as getIdFromQR, then parsed as Int: "id0000000042" gives 42, and text that is not a
 * number gives -1.
 */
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

    // 1048576 bytes per MB. Example: 96 MB used of a 256 MB heap limit gives 96 * 100 / 256 =
    // 37.5, shown as 37 %.
    val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
    val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
    val heapPer = usedMemInMB.toDouble() * 100 / maxHeapSizeInMB.toDouble()
    var memoryCounters = "Memory(heap): ${heapPer.toInt()} % ($usedMemInMB / $maxHeapSizeInMB Mb)"
    val memInfo = ActivityManager.MemoryInfo()
    // Without MyApp.instance the ActivityManager is null and memInfo keeps its zeros; the native
    // percentage then divides 0 by 0, and NaN.toInt() shows 0.
    val am = (MyApp.instance?.getSystemService(Context.ACTIVITY_SERVICE)) as? ActivityManager
    am?.getMemoryInfo(memInfo)
    // Native usage is total minus available system memory, each rounded down to whole MB before
    // subtracting.
    val avNmb = (memInfo.totalMem / 1048576L) - (memInfo.availMem / 1048576L)
    memoryCounters += ", Memory(native): ${(avNmb.toDouble() / (memInfo.totalMem / 1048576L) * 100).toInt()} % (${avNmb} / ${memInfo.totalMem / 1048576L} Mb)"
    return memoryCounters
}

val Long.nanoTimeToReadableSec: String
    get() {
        // Example: 1234567890 ns gives 1234 ms, 234 after % 1000, and 1 whole second, so "1.234
        // sec"; padStart turns 5 ms into ".005".
        val millis = this / 1000000 % 1000
        return "${this / 1000000000}.${millis.toString().padStart(3, '0')} sec"
    }

fun Activity.getNavigationBarHeight(): Int {
    // The system dimen is looked up by name; identifier 0 means the platform has none, and the
    // height is reported as 0.
    val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 0
}

val Int.dp: Int
    get() {
        // Converts pixels to dp with the system density and truncates: at density 2.75, 110 gives
        // 40 and 100 gives 36.
        return (this / Resources.getSystem().displayMetrics.density).toInt()
    }

val Int.px: Int
    get() {
        // Converts dp to pixels, truncating: at density 2.75, 40 gives 110.
        return (this * Resources.getSystem().displayMetrics.density).toInt()
    }

fun String.getNewVideoFile(sufix:String = "_",dateTimePattern:String? = "yyyyMMddHHmmss",extension:String = ".mp4"): File {
    val date = java.util.Date()
    // Example: "clip" with defaults gives "clip_" plus a 14-digit timestamp plus ".mp4"; a null
    // pattern gives "clip_.mp4", the same name on every call.
    var filename = this + sufix + (if (dateTimePattern != null) SimpleDateFormat(dateTimePattern).format(date) else "") + extension

    // When no context is available the directory is "", and File("", name) resolves to "/" + name.
    return File("".getVideoFilesDirectory(),filename)
}
fun String.getNewVideoFileStr(sufix:String = "_",dateTimePattern:String? = "yyyyMMddHHmmss",extension:String = ".mp4"): String {
    return getNewVideoFile(sufix,dateTimePattern,extension).canonicalPath
}

// Performs a GET request and returns the body; on a connect timeout the request is repeated
// with a five times longer timeout until it reaches 130000 ms.
fun String.getRequestExpectedText(
    connectTimeout: Int = 1000
): String {
    Log.w("CameraAR-gret", "GET (Thread: ${Thread.currentThread().name}) $this")
    val url = this
    var result = ""
    var repeatAgain = true
    var connectTimeout = connectTimeout
    // Each pass builds a new connection with the current timeout; only SocketTimeoutException
    // leads to another pass, and every other exception leaves the method. Trace from the default:
    // timeouts at 1000, 5000, 25000 and 125000 ms are retried because each is below 130000, and a
    // timeout at 625000 ms is rethrown, five attempts in all.
    while (repeatAgain) {
        repeatAgain = false
        val getText = {
            val urlConnection =
                (URL(url).openConnection() as HttpURLConnection).apply {
                    useCaches = false
                    // Only the connect timeout is set; the read timeout keeps the connection
                    // default.
                    this.connectTimeout = connectTimeout
                }
            try {
            // Reading responseCode sends the request. Codes of 400 and up throw with the status
            // line and the error body; 3xx is only logged, and the body is then read as for 2xx.
            when {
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
            text
            } finally {
                // The finally releases the connection on every path, including the throws above.
                urlConnection.disconnect()
            }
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
    // The canonical form matches the paths from getIDDirectoryURL, which also use canonicalPath.
    return this.filesDir.canonicalPath
}

fun String.getRootDirectory(
    internal: Boolean = false
): String {
    // The receiver and internal are not read. let runs on the possibly null activity so the
    // application context can stand in; with neither the result is "".
    MyApp.currentActivity?.get().let {
        val ctx =
            if (it != null)
                it
            else
                MyApp.instance?.applicationContext
        return if (ctx != null)
            ctx.getRootDir()
        else
            ""
    }
}

val String.sign: String get() {
    // Every "id" is removed and one "id" is put in front, so "42" and "id42" get the same sign.
    val text = "id${this.replace("id", "", false)}"
    // sumBy adds signed byte values; for ASCII text every byte is positive.
    var sum = text.toByteArray().sumBy { it.toInt() }
    val md5 = text.md5()
    // The three characters come from consecutive positions of the 32-digit md5, wrapping past 31.
    // Example: "id1" has bytes 105 + 100 + 49 = 254, and 254 % 32 = 30, so positions 30, 31 and 0
    // are used.
    val startIndex = sum % 32
    sum = (startIndex + 0) % 32
    val index2 = (startIndex + 1) % 32
    val index3 = (startIndex + 2) % 32
    // text.md5() is computed again for each position, giving the same hash each time.
    return "${md5[sum]}${text.md5()[index2]}${text.md5()[index3]}"
}

fun IndexModel.getStatParamsMarker(arMapIndex: Int): Map<String, Any> {
    // Both values are parsed the way QR texts are: a non-numeric id gives -1 and a non-numeric
    // cloud gives 0.
    val id = meta.id.getIntPartOfQR()
    val cloud = "cloud=${meta.cloud}".getCloudPartOfQR()
    // arMap!! throws when the model has no AR map; the marker's first mediaContent entry selects
    // the media item, and a null mediaTable gives a null item and mediaType 0.
    val content: MediaTableItem? = mediaTable?.get(arMap!![arMapIndex].mediaContent[0])
    // markerNumber is 1-based (index 0 reports 1), and totalSize is fixed at 0 for marker events.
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
    session: app.activation.QRActivatorSession? = null
): Map<String, Any?> {
    val id = meta.id.getIntPartOfQR()
    // A scanned text, when given, supplies the cloud value instead of the model's own.
    val cloud = (text ?: "cloud=${meta.cloud}").getCloudPartOfQR()
    // isDemo is false without a session.
    val isDemo = session?.isDemo ?: false
    var totalSize = 0
    val mediaTypes = arrayListOf<Int>()
    // totalSize sums the sizes of all media items; mediaTypes collects each type once and is
    // sorted below, so types [2, 1, 2] report [1, 2].
    mediaTable?.forEach {
        totalSize += it.size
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
    // As in getNavigationBarHeight: 0 when the platform has no such dimen.
    val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        res.getDimensionPixelSize(resourceId)
    } else
        0
}

/**
 * A list copy of the media table, or an empty list when there is none.
 */
val IndexModel.table: List<MediaTableItem> get() = mediaTable?.toList() ?: listOf()

fun String.getUsefullPartOfQR(): String {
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
        // versionCode is the legacy int code; name 1.2 and code 34 give "v1.2b34". A missing
        // package leaves "".
        version = "v${packageInfo.versionName}b${packageInfo.versionCode}"
    } catch (error: PackageManager.NameNotFoundException) {
    }
    return version
}


/**
 * The receiver is not read. The video folder under filesDir is created whenever a context exists
 * but is returned only on Q and newer; older systems get filesDir for instant apps and the public
 * DCIM folder otherwise. "" when no context is available.
 */
fun String.getVideoFilesDirectory(): String {
    var path = ""
    val tmp = "".getVideoFilesTmpDir()
    tmp?.let {
        it.mkdirs()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            path = it.toString()
        else {
            MyApp.currentActivity?.get().let {
                val ctx = if (it != null)
                    it
                else
                    MyApp.instance?.applicationContext
                path = if (ctx != null) {
                    if (ctx.isInstantApp)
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

/**
 * The receiver is not read; the result is filesDir/video of the current activity or application,
 * or null without either. The folder is not created here.
 */
fun String.getVideoFilesTmpDir(): File? {
    MyApp.currentActivity?.get().let {
        val ctx = if (it != null)
            it
        else
            MyApp.instance?.applicationContext
        return if (ctx != null)
            File(ctx.filesDir, "video")
        else
            null
    }
}


/**
 * All pending error flags are read first, since GL can hold several, then each is logged under TAG
 * with the receiver and prefix in front. Returns the last one read, or 0 (GL_NO_ERROR) when none.
 */
fun String.glPrintError(TAG: String, prefix: String = ""): Int {
    var result = 0
    val list = arrayListOf<Int>()
    var error = GLES20.glGetError()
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
    // Two hex digits per byte; a trailing odd digit is ignored. toInt(16).toByte() wraps values
    // above 127, so "0aff" gives [10, -1]. A non-hex digit throws NumberFormatException.
    val bin = ByteArray(length / 2)
    for (i in bin.indices) {
        bin[i] = substring(i * 2, i * 2 + 2).toInt(16).toByte()
    }
    return bin
}

fun ByteBuffer.hexDump(offset:Int = 0, length:Int = 16, wordLength:Int = 4, rowLength:Int = 16):String{
    // Reads use absolute indexes and do not move position, yet an empty remaining range returns a
    // message instead of a dump.
    if(position() >= limit()) return "position ${position()} >= ${limit()}"
    var retString: String = ""
    // The count is capped at limit(), not at limit() - offset; an index past the limit throws
    // inside the loop, and its message is returned in place of the dump.
    val length = min(length, limit())
    for(i in 0 until length){
        try{
            var bst = this[offset + i]
            var string = bst.toUByte().toString(16).uppercase().padStart(2, '0')
            // A space every wordLength bytes and a newline every rowLength bytes. Example with
            // defaults: bytes 0 to 5 give "00010203 0405".
            if (i % rowLength == 0 && i != 0)
                string = "\n$string"
            else if (i % wordLength == 0 && i != 0)
                string = " $string"
            retString += string
        }catch (throws:Exception){
            return "${throws.message}"
        }
    }
    return retString
}

fun Activity.hideKeyboard(){
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
    currentFocus?.let{
        // The token is read before clearFocus, since afterwards currentFocus may be null; nothing
        // happens when no view has focus.
        val token = currentFocus?.windowToken
        currentFocus?.clearFocus()
        imm?.hideSoftInputFromWindow(token, 0)
    }
}

fun String.httpFix(): String {
    if (this.length == 0) return this
    return if(!this.contains("://")) """http://$this""" else this
}

fun String.httpsFix(): String {
    if (this.length == 0) return this
    return if(!this.contains("://")) """https://$this""" else this
}

// SI (1 k = 1,000)
fun Long.humanReadableByteCount(): String? {
    var bytes = this
    // Values from -999 to 999 are printed as whole bytes.
    if (-1000 < bytes && bytes < 1000) return "$bytes B"
    val ci = StringCharacterIterator("kMGTPE")
    // Step up a unit while the value would round to 1000.0 or more
    while (bytes <= -999950 || bytes >= 999950) {
        // Example: 1500000 passes the 999950 limit once, becomes 1500 with unit 'M' and prints
        // "1.5 MB"; 1000 stays below the limit and prints "1.0 kB"; 999950 steps once to 999 and
        // rounds to "1.0 MB".
        bytes /= 1000
        ci.next()
    }
    // String.format uses the default locale, so the decimal separator may be a comma.
    return String.format("%.1f %cB", bytes / 1000.0, ci.current())
}

// Binary (1 KiB = 1,024)
fun Long.humanReadableByteCountBin(): String? {
    // Long.MIN_VALUE has no positive counterpart, so it is mapped to Long.MAX_VALUE before taking
    // the absolute value.
    val absB = if (this == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(this)
    if (absB < 1024) {
        return "$this B"
    }
    var value = absB
    val ci = StringCharacterIterator("KMGTPE")
    // Five thresholds, one per shift of 40, 30, 20, 10 and 0 bits; each one the magnitude passes
    // moves the unit one step along KMGTPE and divides the value by 1024.
    for (i in 40 downTo 0 step 10) {
        if (absB > 0xfffccccccccccccL shr i) {
            value = value shr 10
            ci.next()
        }
    }
    // The sign is restored after the shifts, so negative sizes print with a minus sign.
    value *= java.lang.Long.signum(this).toLong()
    return String.format("%.1f %ciB", value / 1024.0, ci.current())
}

fun String.imageFileName(ext: String = ".jpg"): String {
    // Lower-casing first makes names that differ only in case, such as "Photo.JPG" and
    // "photo.jpg", map to the same file.
    val data = this.lowercase()
    return "${data.md5()}$ext"
}


fun File.imageSize(): Point{
    val bmOptions = BitmapFactory.Options()
    // inJustDecodeBounds reads only the header; no pixels are allocated and decodeFile returns
    // null.
    bmOptions.inJustDecodeBounds = true
    BitmapFactory.decodeFile(this.absolutePath, bmOptions)
    // outWidth and outHeight are -1 when the file cannot be decoded; clamping turns that into (0,
    // 0), which sizeOfImage maps to null.
    val size = Point(Math.max(0, bmOptions.outWidth), Math.max(0, bmOptions.outHeight))
    if(size.x == 0 && size.y == 0)
        Log.e("CameraAR-is", """fail to get imageSize of "${this.absolutePath}", fileSize: ${this.length()}""")
    return size
}

fun Activity.initUIFooter(unnecessaryMenuItems: Array<Menu>){
    // Items in the array save their key as true. The others save false and get the tap listener
    // that opens their screen.
    if(!unnecessaryMenuItems.contains(Menu.GALLERY)) {
        KEY_PAGE_GALLERY.saveBoolVar(false)
        findViewById<View?>(R.id.gallery_bt)?.setOnClickListener(GalleryTapListener)
    } else {
        KEY_PAGE_GALLERY.saveBoolVar(true)
        val menuGalleryIcon = findViewById<ImageView?>(R.id.galleryMenuIcon)
        menuGalleryIcon?.setColorFilter(ContextCompat.getColor(this, R.color.menu_selected_tint_color))
        findViewById<View?>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_100))
    }

    // The camera key is saved before the contacts block because configureCatalogIcon reads
    // KEY_PAGE_CAMERA; with the camera page in the array the catalog icon uses its white variants.
    if(!unnecessaryMenuItems.contains(Menu.CAMERA)) {
        KEY_PAGE_CAMERA.saveBoolVar(false)
        findViewById<View?>(R.id.snapshot_bt)?.setOnClickListener(CameraTapListener)
    } else {
        KEY_PAGE_CAMERA.saveBoolVar(true)
    }

    // Both contacts branches save KEY_PAGE_CATALOG before redrawing the catalog icon, which reads
    // it as its selected state. When gallery and contacts are both in the array, the later
    // white_70 footer colour replaces white_100.
    if(!unnecessaryMenuItems.contains(Menu.CONTACTS)) {
        KEY_PAGE_CATALOG.saveBoolVar(false)
        findViewById<View?>(R.id.contacts_bt)?.setOnClickListener(CatalogTapListener)
        this.configureCatalogIcon()
    } else {
        KEY_PAGE_CATALOG.saveBoolVar(true)
        this.configureCatalogIcon()
        findViewById<View?>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_70))
    }

    var isInstantApp = this.isInstantApp

    val menu_gallery_lock = findViewById<ImageView?>(R.id.menuGalleryLock)
    val menu_camera_lock = findViewById<ImageView?>(R.id.menuCameraLock)
    val menu_katalog_lock = findViewById<ImageView?>(R.id.menuKatalogLock)

    // The lock icons show only in an instant app.
    menu_gallery_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
    menu_camera_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
    menu_katalog_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
}

fun Activity.installModulesThen(names: Set<String>, onInstallSuccess: (() -> Unit)? = null): SplitInstallManager {
    // A new manager per call; the listener registered below is not removed here, and weak
    // references to both are published so other code can unregister it.
    val splitInstallManager = SplitInstallManagerFactory.create(this)
    val installer = "$splitInstallManager"
    Log.w("CameraAR-pfmi", "installModulesThen() modules: $names installer: $installer, installed modules: ${splitInstallManager.installedModules}")

    val listener = object: SplitInstallStateUpdatedListener{
        override fun onStateUpdate(state: SplitInstallSessionState) {
            Log.w("CameraAR-pfmi", "SplitInstallStateUpdatedListener() SessionState: $state, sessionId: ${state.sessionId()}, status: ${state.status()}, errorCode: ${state.errorCode()}, bytesDownloaded: ${state.bytesDownloaded()}, totalBytesToDownload: ${state.totalBytesToDownload()}, hassTerminateStatus: ${state.hasTerminalStatus()}")
            // PENDING, DOWNLOADING, INSTALLED, FAILED and CANCELED post the same progress map to a
            // signal; the other handled statuses only log. FAILED and CANCELED share the
            // completion signal with INSTALLED, so observers read KEY_STATUS to tell success from
            // failure.
            when(state.status()) {
                SplitInstallSessionStatus.PENDING -> {
                    val dictionary = mapOf<String, Any?>(
                        KEY_BYTES_LOADED to state.bytesDownloaded(),
                        KEY_BYTES_TOTAL to state.totalBytesToDownload(),
                        KEY_HAS_TERMINATE_STATUS to state.hasTerminalStatus(),
                        KEY_SESSION_ID to state.sessionId(),
                        KEY_STATUS to state.status(),
                        KEY_ERROR_KODE to state.errorCode()
                    )
                    SIGNAL_MODULE_INSTALATION_STARTED.postValue(dictionary)
                }
                SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> { }
                SplitInstallSessionStatus.DOWNLOADING -> {
                    val dictionary = mapOf<String, Any?>(
                        KEY_BYTES_LOADED to state.bytesDownloaded(),
                        KEY_BYTES_TOTAL to state.totalBytesToDownload(),
                        KEY_HAS_TERMINATE_STATUS to state.hasTerminalStatus(),
                        KEY_SESSION_ID to state.sessionId(),
                        KEY_STATUS to state.status(),
                        KEY_ERROR_KODE to state.errorCode()
                    )
                    SIGNAL_MODULE_INSTALATION_DONLOADING.postValue(dictionary)
                }
                SplitInstallSessionStatus.INSTALLING -> {}
                SplitInstallSessionStatus.INSTALLED -> {
                    val dictionary = mapOf<String, Any?>(
                        KEY_BYTES_LOADED to state.bytesDownloaded(),
                        KEY_BYTES_TOTAL to state.totalBytesToDownload(),
                        KEY_HAS_TERMINATE_STATUS to state.hasTerminalStatus(),
                        KEY_SESSION_ID to state.sessionId(),
                        KEY_STATUS to state.status(),
                        KEY_ERROR_KODE to state.errorCode()
                    )
                    SIGNAL_MODULE_INSTALATION_COMPLETED.postValue(dictionary)
                    if(state.status() == SplitInstallSessionStatus.INSTALLED){
                        // On O and newer, updateAppInfo makes the new module's code and resources
                        // available to the running app, and the callback is posted to the looper
                        // of the delivering thread so it runs after that; Handler() needs that
                        // thread to have a looper.
                        if(BuildCompat.isAtLeastO()) {
                            SplitInstallHelper.updateAppInfo(this@installModulesThen)
                            Handler().post(object : Runnable {
                                override fun run() {
                                    onInstallSuccess?.invoke()
                                }
                            })
                        } else {
                            onInstallSuccess?.invoke()
                        }
                    }
                }
                SplitInstallSessionStatus.FAILED,
                SplitInstallSessionStatus.CANCELED ->{
                    val dictionary = mapOf<String, Any?>(
                        KEY_BYTES_LOADED to state.bytesDownloaded(),
                        KEY_BYTES_TOTAL to state.totalBytesToDownload(),
                        KEY_HAS_TERMINATE_STATUS to state.hasTerminalStatus(),
                        KEY_SESSION_ID to state.sessionId(),
                        KEY_STATUS to state.status(),
                        KEY_ERROR_KODE to state.errorCode()
                    )
                    SIGNAL_MODULE_INSTALATION_COMPLETED.postValue(dictionary)
                }
                SplitInstallSessionStatus.CANCELING -> {}
                SplitInstallSessionStatus.UNKNOWN -> {}
            }
        }
    }

    splitInstallManager.registerListener(listener)
    // setValue here is the String extension further down, delivering to the LiveSignal of that
    // name; the WeakReferences keep the signal from holding the manager and listener alive.
    SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED.setValue(
        mapOf<String, Any>(
            KEY_MODULE_INSTALLER to WeakReference<SplitInstallManager>(splitInstallManager),
            KEY_MODULE_INSTALLER_LISTENER to WeakReference<SplitInstallStateUpdatedListener>(listener)
        )
    )

    // One session installs every requested module together.
    val request = SplitInstallRequest.newBuilder()
    for (module in names)
        request.addModule(module)
    splitInstallManager.startInstall(request.build())
        .addOnCompleteListener{
            Log.w("CameraAR-pfmi", "installModulesThen INSTALLER onCompleteListener it: $it")
        }
        .addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.w("CameraAR-pfmi", "installModulesThen INSTALLER addOnFailureListener exception: $exception")
                // Only SplitInstallException failures open a dialog, showing the code name from
                // convertToSplitInstallErrorCodeName; any other exception is just logged.
                val splitInstallException = (exception as? SplitInstallException)
                splitInstallException?.let {
                    val alertController = DialogManager(this@installModulesThen)
                    DialogManager.showDialog(alertController, R.string.error, this@installModulesThen.resources.getString(R.string.error), "errorCode: ${it.errorCode.convertToSplitInstallErrorCodeName()}\nmessage: ${it.localizedMessage}\ncause: ${it.cause}")
                }
            }
        })
        .addOnSuccessListener(object: OnSuccessListener<Int> {
            override fun onSuccess(sessionId: Int?) {
                Log.w("CameraAR-pfmi", "installModulesThen INSTALLER OnSuccessListener sessionID: $sessionId")
            }
        })
    return splitInstallManager
}

@SuppressLint("MissingPermission")
fun Context.isConnectedToNetwork(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null with no active network, which counts as not connected.
    return cm.activeNetworkInfo?.isConnected ?: false
}

fun String.isEmail(): Boolean {
    // Surrounding spaces are ignored; the platform EMAIL_ADDRESS pattern must match the whole
    // remaining text.
    return Patterns.EMAIL_ADDRESS.matcher(this.trim()).matches()
}

fun String.isHttpOrHttps(): Boolean{
    return this.startsWith("http://", true) || this.startsWith("https://", true)
}

// Extension helpers: app and thread state checks, preference readers,
// hashing of files and strings, and POST requests with encrypted answers.

val Context.isInstantApp: Boolean
    get() = when {
        // On API 19 to 22 the app counts as instant when bit 23 of applicationInfo.flags is clear;
        // from API 23 on, and also below 19, the Instant Apps package manager answers.
        android.os.Build.VERSION.SDK_INT in 19..22 ->
            applicationInfo.flags and (1 shl 23) == 0

        else -> InstantApps.getPackageManagerCompat(this).isInstantApp
    }

/**
 * The receiver is not read: the thread calling the getter is compared with the main looper's
 * thread.
 */
val Thread.isMain
    get() = Thread.currentThread() == Looper.getMainLooper().thread

/**
 * Instant apps are split at API 26: isNewInstant for 26 and newer, isOldInstant below.
 */
val Context.isNewInstant get() = isInstantApp && android.os.Build.VERSION.SDK_INT >= 26
val Context.isOldInstant get() = isInstantApp && android.os.Build.VERSION.SDK_INT < 26

val Thread.isNotMain
    get() = Thread.currentThread() != Looper.getMainLooper().thread

fun String.isPhone(): Boolean {
    // The pattern allows an optional '+' followed by 7 to 50 digits, spaces, parentheses, dots and
    // dashes.
    val p = Pattern.compile("[\\+]?[() 0-9.-]{7,50}")
    val m = p.matcher(trim())
    if (m.matches()) {
        var numCount = 0
        this.forEachIndexed { _, c ->
            if (Character.isDigit(c)) numCount++
        }
        // More than 9 digits are needed on top of the pattern: "+1 (234) 567-89-00" has 11 and
        // passes, "123-45-67" has 7 and fails.
        return numCount > 9
    } else return false

}

// phone validation
fun String.isPhoneStrict(): Boolean {
    // Uses the platform PHONE pattern on the trimmed text, with no digit count.
    return android.util.Patterns.PHONE.matcher(trim()).matches()
}

// bool preference getter
fun String.loadBoolVar(defaultValue: Boolean = false): Boolean {
    // The current activity is tried first, then the application context; with neither, the default
    // is returned. Reading a key stored with another type throws ClassCastException from
    // SharedPreferences, here and in the getters below.
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getBoolean(this, defaultValue)
    }
    return defaultValue
}

// float preference getter
fun String.loadFloatVar(defaultValue: Float = 0f): Float {
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getFloat(this, defaultValue)
    }
    return defaultValue
}

// integer preference getter
fun String.loadIntVar(defaultValue: Int = 0): Int {
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getInt(this, defaultValue)
    }
    return defaultValue
}

// long integer preference getter
fun String.loadLongVar(defaultValue: Long = 0L): Long {
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getLong(this, defaultValue)
    }
    return defaultValue
}

// String set preference getter
fun String.loadStringSetVar(defaultValue: Set<String> = mutableSetOf()): Set<String> {
    // The set from getStringSet belongs to SharedPreferences and must not be modified; a null
    // result falls back to the default.
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getStringSet(this, defaultValue) ?: defaultValue
    }
    return defaultValue
}

// String preference getter
fun String.loadStringVar(defaultValue: String = ""): String {
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getString(this, defaultValue) ?: defaultValue
    }
    return defaultValue
}

// Integer preference getter for the key [name], with this value as the default
fun Int.loadVar(name: String): Int {
    // Here the receiver is the default value and name the key, while the other getters take the
    // key as receiver.
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext
    context?.let { PreferenceManager.getDefaultSharedPreferences(it) }?.let { sharedPref ->
        return sharedPref.getInt(name, this)
    }
    return this
}

fun ArMapItem.markerMediaItem(mediaTable: Array<MediaTableItem>): MediaTableItem? {
    // markerId indexes mediaTable directly; negative or too large ids give null instead of
    // throwing.
    if (markerId < 0) return null
    if (markerId >= mediaTable.size) return null

    return mediaTable[markerId]
}

fun File.md5(throwException: Boolean = false): ByteArray {
    val digest = MessageDigest.getInstance("MD5")
    try {
        // Reads 8 KB at a time; read returns -1 at the end, and the loop also stops on a 0-byte
        // read.
        FileInputStream(this).use { fis ->
            val buffer = ByteArray(8192)
            do {
                val r = fis.read(buffer)
                if (r > 0)
                    digest.update(buffer, 0, r)
            } while (r > 0)
        }
    } catch (e: Exception) {
        // Without throwException a failure is only logged, and the digest of whatever was read so
        // far is returned, for a missing file the digest of no bytes.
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
        // Example: -6 keeps the first 5 hex digits, 6 keeps the last 6 (as toHashed uses), and -1
        // gives an empty string.
        fullmd5.substring(0, v.absoluteValue - 1)
    else
        fullmd5.substring(32 - v)
}

// Gets the media table item referenced at position i of this item's media content
fun ArMapItem.mediaItemAt(i: Int, mediaTable: Array<MediaTableItem>): MediaTableItem? {
    // i must index mediaContent and the stored value must index mediaTable; either out of range
    // gives null.
    if (i >= this.mediaContent.count()) return null
    if (i < 0) return null
    val mi = this.mediaContent[i]
    if (mi < 0) return null
    if (mi >= mediaTable.size) return null

    return mediaTable[mi]
}

/**
 * The string names the LiveSignal that the observer attaches to, tied to the given lifecycle.
 */
fun String.observe(livecycle: LifecycleOwner, observer: Observer<in Any>) =
    LiveSignal[this].observe(livecycle, observer)

fun String.observeForever(observer: Observer<in Any>) =
    LiveSignal[this].observeForever(observer)

fun String.openLink(context: Context) {
    // Empty text is only logged. Only ActivityNotFoundException is caught, shown as a long toast;
    // any other failure of startActivity reaches the caller.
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
 * Example: "/a/b/c.png" gives "b/c.png"; a file with no parent gives "/c.png".
 */
fun File.parentAndName(): String =
    "${parentFile?.name ?: ""}/${name}"

/**
 * The answer is expected in the "<passphrase> <hex>" form of decryptAES256 and is parsed after
 * decryption. Timeouts are retried as in getRequestExpectedText, from 1000 ms until a timeout at
 * 625000 ms is rethrown.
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
    var currentTimeout = 1000
    while (tryagain) {
        tryagain = false
        try {
            val connection = URL(this).openConnection() as HttpURLConnection
            try {
            connection.requestMethod = "POST"

            connection.useCaches = false
            connection.connectTimeout = currentTimeout

            // A body is sent only when requestBody is non-empty; no Content-Type header is set
            // here.
            if (requestBody?.isNotEmpty() == true) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { os ->
                    os.write(requestBody)
                    os.flush()
                }

                Log.w(
                    "CameraAR-gret",
                    "POST (Thread: ${Thread.currentThread().name}) ${this} BODY_UPLOADED: \"$requestBody\""
                )
            }
            // inputStream throws IOException for error statuses, which is not caught here and
            // leaves the method.
            val stream = connection.inputStream

            val rawData = stream.reader(Charsets.UTF_8).readText()

            Log.w(
                "CameraAR-gret",
                "POST (Thread: ${Thread.currentThread().name}) $connection STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $rawData"
            )
            connection.disconnect()

            if (logoutput)
                Log.w(QrActivator.TAG, "$connection output\n$rawData")

            // Built on each attempt; it skips unknown keys and accepts lenient syntax.
            val json = Json {
                ignoreUnknownKeys = true
                isLenient = true
            }
            // Decryption runs before parsing; a malformed answer throws from decryptAES256 or
            // decodeFromString and is not retried.
            t = json.decodeFromString(responceLike, rawData.decryptAES256())
            } finally {
                connection.disconnect()
            }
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

            // Reached only for a retried timeout; the loop runs again with the larger value.
            currentTimeout *= 5
        }
    }
    return t
}

/**
 * Выполняет блок кода в потоке Главном Потоке приложения.
 */
fun Int.runOnMainThreadBlocking(callback: () -> Unit) {
    // The Int receiver is not read. Off the main thread the block is posted to the main looper and
    // this thread polls every 10 ms until it has run; on the main thread it runs in place.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        val handler = Handler(Looper.getMainLooper())
        val locked = AtomicBoolean(true)
        handler.post {
            try {
                callback()
            } finally {
                // Clearing the flag in finally releases the waiting thread even when callback
                // throws; that exception is raised on the main thread, not in the caller.
                locked.set(false)
            }
        }
        while (locked.get()) {
            Thread.sleep(10)
        }
    } else {
        callback()
    }
}

fun String.safe() = if (isHttpOrHttps()) this.effectRelativePath() else this

/**
 * Сохранение [Bitmap] как Файл
 */
fun Bitmap.saveAsFile(fileName: String = "example.png", logTag: String = "bmp", format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100, directory: String? = null) {
    // Without a directory the file goes to the video directory; write errors are logged, not
    // thrown.
    val d : String = if (directory != null) directory else "".getVideoFilesDirectory()
    try {
        File(d, fileName).writeBitmap(this, format, quality)
    } catch (e: Exception) {
        Log.w(logTag, "Bitmap.saveAsFile fail with error ${e.localizedMessage}")
    }
}

/**
 * Сохранить Boolean переменную.
 * Т.е. метод в любом месте программы (IO поток, MainThread,...) даст возможность сохранить значение.
 * Когда необходимо, вызываются из любого места приложения.
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveBoolVar(value: Boolean): Boolean {
    // Same context order as the getters; without one nothing is saved and false is returned.
    // commit writes synchronously on the calling thread, as in each setter below.
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putBoolean(this@saveBoolVar, value)
        commit()
    }
    return true
}

/**
 * Сохранить Float переменную.
 * Т.е. метод в любом месте программы (IO поток, MainThread,...) даст возможность сохранить значение.
 * Когда необходимо, вызываются из любого места приложения.
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveFloatVar(value: Float): Boolean {
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putFloat(this@saveFloatVar, value)
        commit()
    }
    return true
}

/**
 * Сохранить Int переменную.
 * Т.е. метод в любом месте программы (IO поток, MainThread,...) даст возможность сохранить значение.
 * Когда необходимо, вызываются из любого места приложения.
 * Пример ключа: "variable_name" -> значение: 12345
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveIntVar(value: Int): Boolean {
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putInt(this@saveIntVar, value)
        commit()
    }
    return true
}

/**
 * Сохранить Long переменную.
 * Т.е. метод в любом месте программы (IO поток, MainThread,...) даст возможность сохранить значение.
 * Когда необходимо, вызываются из любого места приложения.
 * Пример ключа: "variable_name" -> значение: 12345
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveLongVar(value: Long): Boolean {
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putLong(this@saveLongVar, value)
        commit()
    }
    return true
}

/**
 * Сохранить Set<String> переменную.
 * Т.е. метод в любом месте программы (IO поток, MainThread,...) даст возможность сохранить значение.
 * Когда необходимо, вызываются из любого места приложения.
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveStringSetVar(value: Set<String>): Boolean {
    // Only the current activity is tried here, with no fallback to the application context.
    val act = MyApp.currentActivity?.get() ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putStringSet(this@saveStringSetVar, value)
        commit()
    }
    return true
}

/**
 * Сохранить строковое значение.
 * Когда необходимо, вызываются из любого места приложения.
 * Пример ключа: "variable_name" -> значение: 12345
 * @param value Значение для сохранения
 * @return false если не удалось сохранить
 */
fun String.saveStringVar(value: String): Boolean {
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putString(this@saveStringVar, value)
        commit()
    }
    return true
}

/**
 * The receiver is the value and name the key; nothing is returned, so a missing context goes
 * unnoticed by the caller.
 */
fun Int.saveVar(name: String) {
    val act = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putInt(name, this@saveVar)
        commit()
    }
}

/**
 * Возвращает высоту экрана устройства из [Resources.getSystem]
 */
fun Int.screenHeight(): Int =
    Resources.getSystem().displayMetrics.heightPixels


/**
 * Возвращает ширину экрана устройства из [Resources.getSystem]
 */
fun Int.screenWidth(): Int =
    Resources.getSystem().displayMetrics.widthPixels

/**
 * Перемещает [View] на задний план внутри своего
 * родительского [ViewGroup].
 */
fun View.sendToBack() {
    // Nothing happens unless the parent is a ViewGroup.
    val parent = parent as? ViewGroup ?: return
    val children = mutableListOf<View>()

    for (i in 0 until parent.childCount) {
        children += parent.getChildAt(i)
    }

    // Every child is removed and added back with this view first, so it gets index 0 and is drawn
    // beneath its siblings; each child keeps its layout params.
    children -= this
    parent.removeAllViews()
    parent.addView(this)

    for (child in children) {
        parent.addView(child)
    }

    parent.invalidate()
}

//region LiveSignal observer

/**
 * Передаёт значение [value] в [LiveSignal] с именем этой строки
 * с учётом минимального состояния жизненного цикла [atleastState].
 */
@JvmOverloads
public fun String.setValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED){
    // Delivers under the lifecycle threshold atleastState, STARTED by default; @JvmOverloads gives
    // Java callers the shorter forms.
    LiveSignal.get(this).setValue(value, atleastState)
}

//endregion

/**
 *  Устанавливает или снимает флаги [bits] окна активности.
 *  */
fun Activity.setWindowFlag(bits: Int, on: Boolean) {
    // attributes returns the window's params; assigning them back is what makes the window apply
    // the changed flags.
    val win = window
    val winParams = win?.attributes
    winParams?.let {
        if (on) {
            it.flags = it.flags or bits
        } else {
            // Clearing uses and with the inverse, so only the given bits change: flags 0b1110 with
            // bits 0b0100 become 0b1010.
            it.flags = it.flags and bits.inv()
        }
    win.attributes = it
    }
}

/**
 * Создает файл с указанным путем из битовой карты [Bitmap]и производит его
 * показ с помощью списка приложений Android, позволяющих поделиться.
 */
fun Bitmap.share(context: Activity?, title: String, mime: String = "application/octet-stream", file: String = "test.png", format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100) {
    if (context == null) return
    try {
        // The bitmap is written to filesDir/file and then shared through FileProvider;
        // getUriForFile throws when the provider's paths do not cover that folder, and that is
        // logged here.
        File(context.getRootDir(), file).writeBitmap(this, format, quality).share(title, mime, context)
    } catch (e: Exception) {
        Log.w("share", "Bitmap.share fail with error ${e.localizedMessage}")
    }
}

/**
 * Преобразует значение File [String] в полный путь файла и
 * производит его показ с помощью списка приложений Android,
 * позволяющих поделиться.
 *
 * @param [title] заголовок окна выбора.
 * @param [mime] тип данных для системы, данное поле не обязательно по умолчанию "application/octet-stream".
 * @param [context] [Activity] контекст для ContentResolver, указывать обязательно!
 */
@SuppressLint("WrongConstant")
fun File.shareForResult(title: String, mime: String = "application/octet-stream", context: Activity? = null, requestCode: Int = 0) : File {
    try {
        val path: String = this.path
        if (context == null) return this
        // The authority is the package name plus ".provider", the same as in File.share.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider", File(path))
        val providerSend = FileProvider()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_STREAM,
                uri,
            )
            // The receiving app gets read permission on the content Uri; from KitKat on the
            // persistable flag is added too.
            addFlags(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                else
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            if (mime.isNotEmpty()) type = mime
        }
        // The chooser's result comes back through onActivityResult with requestCode.
        context?.startActivityForResult(Intent.createChooser(intent, title), requestCode)
    } catch (e: Exception) {
        Log.w("share", "File.share fail with error ${e.localizedMessage}")
    }
    return this
}

/**
 * Возвращает размеры изображения [Point] из файла этого пути [File].
 */
fun File.sizeOfImage(): Point? {
    // Zero width and height, also produced for unreadable files, become null.
    val p = imageSize()
    return if (p.x == 0 && p.y == 0) null else p
}

/**
 * Возвращает по указанному индексу, если конечный символ укладывается в длину строки (tail)
 */
fun String.started(index: Int) = if (this.length > index) this.substring(index) else this

/**
 * Преобразует [File] в полную [Bitmap].
 *
 * HINTS #OuterMemoryLeak суть меньшее занатие памяти, более выгоден [Context.toPreviewBitmap]
 */
fun File.toBitmap(options: BitmapFactory.Options?, ): Bitmap? {
    var inputStream: InputStream? = null
    try {
        inputStream = FileInputStream(File(absolutePath))
        // The Rect receives the decoded padding; decodeStream returns null for data it cannot
        // decode, and any exception also gives null.
        return BitmapFactory.decodeStream(inputStream, Rect(0, 0, 0, 0), options)
    } catch (e: Exception) {
        return null
    } finally {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            Log.e("InputStream", "close fail $e")
        }
    }
}

/**
 * Получить MD5 сумму строки
 */
fun String.toHashed() = md5Short(6)

/**
 * Хэширует имя файла, сохраняя расширение.
 *
 * Пример "text.json" -> ```xxxxxx.json```
 */
fun String.toHashedFileName(): String {
    // The hash covers the whole name, extension included.
    val res = this.toHashed()
    val ext = this.split(".").last()
    // Text without a dot splits into itself, so "README" gives only the hash; "a.b.c" keeps ".c"
    // and ".env" keeps ".env".
    if (ext == this) return res
    return "${res}.${ext}"
}

/**
 * Чтение входящих потоков в строку UTF-8.
 *
 * [InputStream] здесь не закрывается.
 */
fun InputStream.toText(): String {
    val result = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var length: Int
    // run reads into the buffer and yields the count, ending the loop at -1.
    while (-1 != run {
            length = read(buffer)
            length
        }
    ) {
        if (length != -1) result.write(buffer, 0, length)
    }
    // Bytes are decoded once at the end, so a multi-byte UTF-8 character split across two
    // 1024-byte reads still decodes correctly.
    return result.toString("UTF-8")
}

fun Context.toast(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastLong(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()

fun View.traceHierarchy(id : Int = 1 ) {
    val last = this
    // The random number from 100 to 998 tells apart traces started with the same id.
    val idStr = "thread[${id}]_${Random.nextInt(100, 999)}"
    // The thread never leaves its loop; once a second it reads the view tree from off the main
    // thread, and exceptions are logged before the next round.
    val th = Thread {
        while (true) {
            Thread.sleep(1000)
            try {
                var count = 1
                var view = last
                var text = ""
                // Walks from this view up through View parents, at most 99 levels, logging each
                // ViewGroup's children by hex hash code; the topmost view, whose parent is not a
                // View, is not logged.
                while (view.parent != null && (view.parent is View) && count < 100) {
                    if (view is ViewGroup) {
                        text += "childCount = ${view.childCount} ${view} ["
                        for (i in 0 until view.childCount) {
                            val child = view.getChildAt(i)
                            val g = child?.let {
                                "(${it.hashCode().toString(16)})"
                            } ?: "(null)"
                            text += if (i==0) g else if (child == null) ",$g" else ", $g"
                        }
                        text += "]\n"
                    } else {
                        text += "childCount = 0 ${view}\n"
                    }
                    count++
                    view = view.parent as View
                }
                Log.w(
                    "trace-hierarchy",
                    "------${idStr}----------\n" + text + "-----------------------"
                )
            } catch (e: Exception) {
                val text = e.localizedMessage
                Log.w(
                    "trace-hierarchy",
                    "------${idStr}----------\n" + text + "-----------------------"
                )
            }
        }
    }
    th.start()
}

fun String.weakObserve(
    livecycle: LifecycleOwner,
    observer: Observer<in Any>
) {
    // Attaches through LiveSignal.observeSticky on the signal named by this string, tied to
    // livecycle.
    LiveSignal.get(this).observeSticky(livecycle, observer)
}

/**
 * save bitmap (like screenshot)
 */
@Throws(IOException::class)
fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): File {
    FileOutputStream(this).use { out ->
        bitmap.compress(format, quality, out)
        // use closes the stream after the flush; PNG ignores quality, which matters for lossy
        // formats such as JPEG.
        out.flush()
    }
    return this
}

fun ButtonModelBase.checkSize(value: Int): Boolean {
    // A button without size or image always passes the check.
    val szVal = size ?: return true
    val imgVal = image ?: return true
    // A size listed in the config for the image decides; otherwise value must equal the button's
    // own size.
    return value.configFileSize(imgVal)?.let {
        value == it
    } ?: (value == szVal)
}

/**
 * When a > b the result is a: 5f.crop(10f, 0f) takes min 0 and then max 10. Otherwise it clamps
 * like Int.crop.
 */
fun Float.crop(a: Float, b: Float): Float = max(a, min(this, b))

/**
 * Posts the event name and params as one map on the report signal; params may be null.
 */
fun String.reportEvent(params: Map<String, Any>?) {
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
        // Nothing happens without a context; getUriForFile throws when the file is outside the
        // provider's paths, and that is logged.
        context?.let { ctx->
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", File(path))
            val sharing = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                // Only read permission is granted; unlike shareForResult there is no persistable
                // flag and no result.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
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
    // A missing camera key counts as true here, unlike in the no-argument overload.
    val whited = KEY_PAGE_CAMERA.loadBoolVar(true)
    configureCatalogIcon(badged, selected, whited, whited)
}

fun Activity.configureCatalogIcon(
    badged: Boolean,
    selected: Boolean,
    whited: Boolean,
    ignoreDrakMode: Boolean
) {
    // Example: badged, not selected, whited, ignoreDrakMode set and not an instant app gives
    // icon_catalog1wwr. The instant-app choice applies only in the badged cases; without a badge
    // the icon depends on selected, whited and ignoreDrakMode alone.
    val icon = resources.getDrawable(
        when {
            badged && selected -> if (ignoreDrakMode) {
                if (isInstantApp) R.drawable.icon_catalog1bb else R.drawable.icon_catalog1bbr
            } else if (isInstantApp) R.drawable.icon_catalog1b else R.drawable.icon_catalog1br
            badged && !selected && whited -> if (ignoreDrakMode) {
                if (isInstantApp) R.drawable.icon_catalog1ww else R.drawable.icon_catalog1wwr
            } else if (isInstantApp) R.drawable.icon_catalog1w else R.drawable.icon_catalog1wr
            badged && !selected && !whited -> {
                if (isInstantApp) R.drawable.icon_catalog1 else R.drawable.icon_catalog1r
            }
            !badged && selected -> if (ignoreDrakMode) R.drawable.icon_catalog1bb else R.drawable.icon_catalog1b
            !badged && !selected && whited -> if (ignoreDrakMode) R.drawable.icon_catalog1ww else R.drawable.icon_catalog1w
            else -> R.drawable.icon_catalog1
        }
    )
    // Without a contactsMenuIcon view nothing is set.
    findViewById<ImageView>(R.id.contactsMenuIcon)?.setImageDrawable(icon)
}

@Throws(NoSuchAlgorithmException::class)
fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // BigInteger with signum 1 reads the digest as unsigned; toString(16) drops leading zeros, so
    // padStart restores the full 32 digits.
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

/**
 * Plain JSON counterpart of postRequestExpectedEncryptedObject with optional headers; the same
 * timeout retry from 1000 ms to a rethrow at 625000 ms applies.
 */
@Throws(IOException::class)
fun <T : Any> String.postRequestExpectedObject(
    responceLike: DeserializationStrategy<T>,
    requestBody: String?,
    headers: List<Pair<String, String>>? = null,
    logoutput: Boolean = false
): T? {
    val thr = Thread.currentThread()
    Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this")
    var retryOnTimeout = true
    var timeout = 1000
    var result : T? = null
    // on a connect timeout the request is repeated with a five times longer timeout
    while (retryOnTimeout) {
        try {
            retryOnTimeout = false
            (URL(this).openConnection() as HttpURLConnection).let { connection ->
                try {
                connection.requestMethod = "POST"
                connection.useCaches = false
                connection.connectTimeout = timeout
                // addRequestProperty adds rather than replaces, so repeated header names are all
                // sent.
                headers?.let { headers->
                    headers.forEach { connection.addRequestProperty(it.first, it.second) }
                }
                if (!requestBody.isNullOrEmpty()) {
                    connection.doOutput = true
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(requestBody)
                        writer.flush()
                    }
                    val thr = Thread.currentThread()
                    Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this BODY_UPLOADED: \"$requestBody\"")
                }
                val data = connection.inputStream.bufferedReader().readText()
                val thr = Thread.currentThread()
                Log.w("CameraAR-gret", "POST (Thread: ${thr.name}) $this STATUS: ${connection.responseCode},\nHEADERS: ${connection.headerFields}\nDATA: $data")
                connection.disconnect()
                if (logoutput) {
                    Log.w(QrActivator.TAG, connection.toString() + " output\n" + data)
                }
                // A new Json per call that skips unknown keys; a parse failure throws and is not
                // retried.
                result = Json { ignoreUnknownKeys = true }.decodeFromString(responceLike, data)
                } finally {
                    connection.disconnect()
                }
            }
        } catch (e : SocketTimeoutException) {
            // Retries while the timeout that just expired is below 130000 ms; at 625000 ms the
            // exception is rethrown.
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

/**
 * Maps a SplitInstallErrorCode to a readable sentence; NO_ERROR and unknown codes give "".
 */
fun Int.convertToSplitInstallErrorCodeDescription(): String {
    return when (this) {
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

/**
 * These names appear in the install failure dialog; unknown codes give "UNDEFINED_ERROR".
 */
fun Int.convertToSplitInstallErrorCodeName(): String {
    return when (this) {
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

/**
 * Unknown statuses give "UNKNOWN".
 */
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

/**
 * EGL_CONTEXT_LOST comes from EGL11; any other unlisted code gives "UNKNOWN".
 */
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
    EGL11.EGL_CONTEXT_LOST->"EGL_CONTEXT_LOST"
    else->"UNKNOWN"
}

fun Int.glErrorDescr() = when(this) {
    // Each description starts with its label and a space, which glErrorLabel relies on; codes
    // without a GLES30 constant are matched by their numeric values.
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
        // Without a space the whole text is the label: GL_INVALID_ENUM's description gives
        // "GL_INVALID_ENUM", and the unknown case gives "GL_UNKNOWN".
        if (it < 0) items else items.substring(0, it)
    }
}

fun Int.nextPowerOf2(): Int {
    var result = 1
    // Returns the smallest power of two strictly greater than the value: 5 gives 8, 8 gives 16,
    // and 0 or any negative value gives 1.
    while (this >= result) {
        result = result shl 1
    }
    return result
}

/**
 * The file [name] under the files directory of [context], or of the current activity / app.
 */
fun getFilesDirFile(context: Context?, name: String): File? {
    // An explicit context wins, then the current activity, then the application context; null when
    // none exists.
    val ctx = context ?: MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return null
    return File(ctx.filesDir, name)
}

/**
 * Text of the file [name] under the files directory; null when it does not exist.
 */
fun readFileText(name: String, context: Context? = null): String? {
    val file = getFilesDirFile(context, name) ?: return null
    // readText decodes as UTF-8; a missing file gives null rather than an exception.
    return if (file.exists()) file.readText() else null
}

/**
 * Writes [text] to the file [name] under the files directory, creating its parent directories.
 */
fun writeFileText(name: String, text: String, context: Context? = null) {
    val file = getFilesDirFile(context, name) ?: return
    // Parent directories are created first; writeText replaces any existing content.
    file.parentFile?.mkdirs()
    file.writeText(text)
}

/**
 * Vibrates for [milliseconds]; an [amplitude] of -1 is the device default.
 */
fun Context.vibrate(milliseconds: Long, amplitude: Int = -1) {
    // -1 is the value of VibrationEffect.DEFAULT_AMPLITUDE. Nothing happens without a vibrator
    // service.
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
    } else {
        // Before O the amplitude cannot be set and only the duration is used.
        @Suppress("DEPRECATION")
        vibrator.vibrate(milliseconds)
    }
}

/**
 * Upper-case first letters of the first two words, e.g. "Ivan Petrov" gives "IP".
 */
fun getInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }

/**
 * Centred circle of the bitmap; a [scale] above 1 zooms in, so the centred square of side
 * size / scale fills the circle.
 */
fun Bitmap.cropToCircle(scale: Float, recycleInputBmp: Boolean = true): Bitmap {
    val size = min(width, height)
    // Scales below 1 count as 1, and the source square is at least 1 pixel. Example: a 400x300
    // bitmap with scale 2 gives size 300, srcSize 150, left 125 and top 75, so the centre
    // 150-pixel square is drawn enlarged into the 300x300 circle.
    val srcSize = max(1, (size / max(1f, scale)).toInt())
    val left = (width - srcSize) / 2
    val top = (height - srcSize) / 2
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint()
    paint.isAntiAlias = true
    paint.isFilterBitmap = true
    // The opaque circle is drawn first; SRC_IN then keeps the bitmap's pixels only inside it,
    // leaving the corners transparent.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(this, Rect(left, top, left + srcSize, top + srcSize), Rect(0, 0, size, size), paint)
    // By default the input is recycled, so the caller must not use it afterwards.
    if (recycleInputBmp) {
        recycle()
    }
    return output
}

/**
 * Requests [url] with a HEAD request; throws when it can't be reached in [timeout] ms or answers
 * with an error status.
 */
fun pingUrl(url: String, timeout: Int) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "HEAD"
        connection.useCaches = false
        connection.connectTimeout = timeout
        // Both connect and read time out after timeout ms; 2xx and 3xx codes return without an
        // exception.
        connection.readTimeout = timeout
        val code = connection.responseCode
        if (code >= 400) throw IOException("$code ${connection.responseMessage}")
    } finally {
        connection.disconnect()
    }
}

/**
 * POSTs [content] (form encoded, followed by [extraParams] as `key=value` pairs) to [url] and
 * returns the answer; a status of 400 or more throws.
 */
fun postText(
    url: String,
    timeout: Int = 10000,
    content: String? = null,
    extraParams: List<Pair<String, String>>? = null
): String {
    Log.w("CameraAR-gret", "POST (Thread: ${Thread.currentThread().name}) $url")
    // Parts are joined with '&' without URL encoding: content "a=1" and extras [("b", "2")] give
    // "a=1&b=2"; no content and no extras send no body and no Content-Type.
    val body = (listOfNotNull(content?.takeIf { it.isNotEmpty() }) +
        (extraParams?.map { "${it.first}=${it.second}" } ?: emptyList())).joinToString("&")
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.useCaches = false
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        if (body.isNotEmpty()) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            OutputStreamWriter(connection.outputStream).use { it.write(body) }
        }
        // The error body comes from errorStream, which can be null; then only the status line is
        // in the message.
        if (connection.responseCode >= 400) {
            throw IOException("${connection.responseCode} ${connection.responseMessage}\n${connection.errorStream?.reader()?.readText() ?: ""}")
        }
        return connection.inputStream.bufferedReader().readText()
    } finally {
        connection.disconnect()
    }
}

// isPhone needs more digits than this
val maxPhoneDigits = 9

/**
 * Milliseconds since the epoch of [text] in [pattern]; null when it is missing or does not parse.
 */
fun parseDateMillis(text: String?, pattern: String): Long? {
    if (text.isNullOrEmpty()) return null
    return try {
        // SimpleDateFormat uses the default locale and time zone and is lenient, so out-of-range
        // fields roll over instead of failing, and parse may stop before the end of the text.
        SimpleDateFormat(pattern).parse(text)?.time
    } catch (e: Exception) {
        null
    }
}

/**
 * A play time in milliseconds as "M:SS", "H:MM:SS" with [showHours] (or when it is an hour or
 * longer), plus ".mmm" with [showMillis].
 */
fun Int.formatDuration(showHours: Boolean, showMillis: Boolean): String {
    val ms = max(0, this)
    val hours = ms / 3600000
    val minutes = ms / 60000 % 60
    val seconds = ms / 1000 % 60
    // Hours show when asked or when the time is an hour or more. Example: 3723456 ms is 1 h, 2
    // min, 3 s, so "1:02:03", and "1:02:03.456" with showMillis; 65000 gives "1:05"; negative
    // values count as 0.
    val text = if (showHours || hours > 0) String.format("%d:%02d:%02d", hours, minutes, seconds)
    else String.format("%d:%02d", minutes, seconds)
    return if (showMillis) String.format("%s.%03d", text, ms % 1000) else text
}

/**
 * Opens the system share sheet for plain [text] with [subject], titled [title].
 */
fun shareText(text: String, subject: String, title: String, activity: Activity?) {
    // Nothing happens without an activity; a failure to start the chooser is logged.
    if (activity == null) return
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        activity.startActivity(Intent.createChooser(intent, title))
    } catch (e: Exception) {
        Log.w("share", "shareText fail with error ${e.localizedMessage}")
    }
}

/**
 * The orders (photographers catalog) screen, started by class name.
 */
fun Context.createOrdersIntent(): Intent = Intent().setClassName(this, MODULE_KATALOG_CLASS)

/**
 * The text after the last dot, e.g. "a.b.VideoRenderer@1f" gives "VideoRenderer@1f".
 */
fun String.lastDotSegment(): String = substringAfterLast('.')

/**
 * Whether the text starts with a URL scheme such as "https:", "tel:" or "mailto:".
 */
fun String.hasUrlScheme(): Boolean = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(trim())

/**
 * The link a button opens: trimmed, with "http://" added when it has no scheme; null when empty.
 */
fun resolveLink(link: String): String? {
    val text = link.trim()
    if (text.isEmpty()) return null
    return if (text.hasUrlScheme()) text else text.httpFix()
}

/**
 * Whether a label of the host of [url] is [name] and, when [zone] is given, the host ends in it.
 */
fun matchesDomain(url: String, name: String, zone: String?): Boolean {
    val host = try {
        // Parse problems and URLs without a host give false.
        Uri.parse(url).host?.lowercase() ?: return false
    } catch (e: Exception) {
        return false
    }
    val labels = host.split(".")
    return labels.contains(name.lowercase()) && (zone == null || labels.last() == zone.lowercase())
}

/**
 * Whether [s] uses the URL scheme [scheme], e.g. "vk://..." for "vk".
 */
fun matchesScheme(s: String, scheme: String): Boolean = s.trim().startsWith("$scheme:", true)

/**
 * httpsFix lets bare text such as "x.com/abc" be parsed as a host with labels [x, com]; the scheme
 * check uses the original text.
 */
fun String.isTwitterLink(): Boolean =
    matchesDomain(httpsFix(), "twitter", null) || matchesDomain(httpsFix(), "x", "com") || matchesScheme(this, "twitter")

/**
 * Any host with an "ok" or "odnoklassniki" label counts, whatever its zone.
 */
fun String.isOkLink(): Boolean =
    matchesDomain(httpsFix(), "ok", null) || matchesDomain(httpsFix(), "odnoklassniki", null)

fun String.isWhatsAppLink(): Boolean =
    matchesDomain(httpsFix(), "whatsapp", null) || matchesDomain(httpsFix(), "wa", "me") || matchesScheme(this, "whatsapp")

/**
 * Example: "t.me/chan" matches through labels [t, me], and "tg:resolve" through the tg scheme.
 */
fun String.isTelegramLink(): Boolean =
    matchesDomain(httpsFix(), "telegram", null) || matchesDomain(httpsFix(), "t", "me") || matchesScheme(this, "tg")

/**
 * The drawable resource of that name, or null when there is none.
 */
fun getDrawableByName(name: String): Drawable? {
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return null
    // getIdentifier returns 0 when the package has no drawable of that name.
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    return if (id == 0) null else ContextCompat.getDrawable(context, id)
}

/**
 * Keyed by the full path, "system:" prefix included; entries are never removed, and access is
 * synchronized on the map itself.
 */
private val bitmapDrawableCache = HashMap<String, BitmapDrawable>()

/**
 * The drawable resource named by [path] ("system:edit_button" is R.drawable.edit_button) as a
 * bitmap; with [cached] it is kept for later calls. Null when there is no such drawable.
 */
fun loadBitmapDrawable(path: String, cached: Boolean): BitmapDrawable? {
    // Two threads can both miss and both build the drawable; the later put keeps its result.
    if (cached) synchronized(bitmapDrawableCache) { bitmapDrawableCache[path]?.let { return it } }
    val context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return null
    val drawable = getDrawableByName(path.removePrefix("system:")) ?: return null
    // Other drawables, such as vectors, are drawn into a new bitmap at their intrinsic size;
    // drawables without one report -1, so at least 1x1 is used.
    val result = if (drawable is BitmapDrawable) drawable else {
        val bitmap = Bitmap.createBitmap(
            max(1, drawable.intrinsicWidth), max(1, drawable.intrinsicHeight), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        BitmapDrawable(context.resources, bitmap)
    }
    if (cached) synchronized(bitmapDrawableCache) { bitmapDrawableCache[path] = result }
    return result
}

/** Shrinks rect about its centre to the aspect ratio of a width x height image, so the image fits inside it. */
fun cropRectToAspect(rect: Rect, width: Int, height: Int) {
    if (width <= 0 || height <= 0 || rect.width() <= 0 || rect.height() <= 0) return
    // Cross-multiplying compares the aspect ratios without division. Example: a 200x100 rect and a
    // 100x100 image give 20000 > 10000, so w = 100 and left moves in by 50.
    if (rect.width() * height > rect.height() * width) {
        val w = rect.height() * width / height
        rect.left += (rect.width() - w) / 2
        rect.right = rect.left + w
    } else {
        // Example: a 100x200 rect and a 4x3 image give 300, not above 800, so h = 100 * 3 / 4 = 75
        // and top moves down by (200 - 75) / 2 = 62.
        val h = rect.width() * height / width
        rect.top += (rect.height() - h) / 2
        rect.bottom = rect.top + h
    }
}

/**
 * GETs [url] with [headers] (e.g. a Bearer token) and returns the body; a status of 400 or more
 * throws. [timeout] is the connect/read timeout in ms.
 */
fun fetchWithHeaders(url: String, timeout: Int = 10000, headers: List<Pair<String, String>> = emptyList()): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.useCaches = false
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        // setRequestProperty replaces an earlier header of the same name, so only the last value
        // of a repeated name is sent.
        headers.forEach { connection.setRequestProperty(it.first, it.second) }
        if (connection.responseCode >= 400) {
            throw IOException("${connection.responseCode} ${connection.responseMessage}\n${connection.errorStream?.reader()?.readText() ?: ""}")
        }
        return connection.inputStream.bufferedReader().readText()
    } finally {
        connection.disconnect()
    }
}

/**
 * POSTs [params] as a multipart form to [url] with [headers] and returns the answer; a status of
 * 400 or more throws.
 */
fun postMultipart(url: String, params: app.activation.FormParams, headers: List<Pair<String, String>> = emptyList()): String {
    // Each form item becomes one text part of the multipart body.
    val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
    params.items.forEach { body.addFormDataPart(it.name, it.value) }
    val request = okhttp3.Request.Builder().url(url).post(body.build())
    headers.forEach { request.addHeader(it.first, it.second) }
    // A new OkHttpClient per call; execute blocks the calling thread, and use closes the response
    // on every path. A missing body reads as "".
    okhttp3.OkHttpClient().newCall(request.build()).execute().use { response ->
        val text = response.body?.string() ?: ""
        if (response.code >= 400) throw IOException("${response.code} ${response.message}\n$text")
        return text
    }
}

/** Deletes the file at [path] (a recorded video the user leaves without keeping). */
fun deleteFile(context: Context?, path: String): Boolean {
    val file = File(path)
    Log.w("CameraAR-ext", "deleteFile(${context?.packageName}) $path")
    // false when the file does not exist or could not be deleted; the context is only logged.
    return file.exists() && file.delete()
}

/** A business-card phone number as the tel: link its button opens: digits and a leading "+" only. */
fun String.formatPhone(): String {
    if (isBlank()) return ""
    if (trim().startsWith("tel:")) return trim()
    // Digits are kept, and '+' only as the first character of the trimmed text: "+1 (234) 567-89"
    // gives "tel:+123456789", while "8-900+1" gives "tel:89001". Text already starting with "tel:"
    // is returned trimmed as is.
    val digits = trim().filterIndexed { i, c -> c.isDigit() || (c == '+' && i == 0) }
    return if (digits.isEmpty()) "" else "tel:$digits"
}

/** A social-network entry of a business card as the address its button opens: "https://" added when it has no scheme. */
fun String.toSocialUrl(): String = trim().let { if (it.isEmpty() || it.hasUrlScheme()) it else "https://$it" }

/** File name, in the order folder, of the icon downloaded for a social link of an unknown network. */
fun String.toIconFileName(): String = md5() + ".png"

/**
 * Deletes the order directory of [id]; with [onlyIdiVideo] only the video files in it (the
 * order's markers and data stay).
 */
fun Context.deleteOrderDir(id: Int, onlyIdiVideo: Boolean = false): Boolean {
    // Without onlyIdiVideo the whole order directory goes through deleteID with errors kept
    // silent.
    if (!onlyIdiVideo) return deleteID(id, true)
    // all() stops at the first file that cannot be deleted, leaving the rest; no video files gives
    // true, and a missing directory (listFiles null) gives false. Extensions compare
    // case-insensitively, so "A.MP4" is removed.
    return File(getIDDirectoryURL(id)).listFiles()
        ?.filter { it.isFile && it.extension.lowercase() in listOf("mp4", "webm", "mov", "m4v") }
        ?.all { it.delete() } ?: false
}
