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
import ru.talvomex.mmrs.api.MediaTableItem
import ru.talvomex.mmrs.configapi.ConfigAPI

//----------------------------------------------------------------
fun FragmentActivity.FRAGMENT_CLEAR_BACK_STACK() {
	// A null name with INCLUSIVE pops every entry on the back stack.
	supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

//----------------------------------------------------------------
fun <T : Any> T.accessField(fieldName: String): Any? {
	// Only fields declared on the runtime class itself are found, not inherited ones; an unknown
	// name throws NoSuchFieldException.
	return this::class.java.getDeclaredField(fieldName).apply { isAccessible = true }.get(this)
}

//----------------------------------------------------------------
private const val EMULATE_NETWORK_DELAY: Boolean = false
private const val NETWORK_CONNECT_DELAY_MIN_MS: Long = 100
private const val NETWORK_CONNECT_DELAY_MAX_MS: Long = 1000
private const val NETWORK_CONNECT_SUCCESS_CHANCE: Double = 0.4 // 0..1

private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MIN_MS: Long = 10
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_DELAY_MAX_MS: Long = 100
private const val NETWORK_FILE_DOWNLOAD_PROGRESS_SUCCESS_CHANCE: Double = 0.99 // 0..1

private const val NETWORK_FILE_BUFFER_SIZE: Int = 100_000

//----------------------------------------------------------------
fun File.addImageToGallery(mime: String, context: Context) {
	val values: ContentValues = ContentValues().apply {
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
		put(MediaStore.Video.Media.MIME_TYPE, mime)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
			put(MediaStore.Video.Media.DISPLAY_NAME, name)
			// This later put replaces the earlier MIME_TYPE, so the stored type is always
			// "video/mp4"; mime is only logged.
			put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
			put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
		} else {
			put(MediaStore.Video.Media.DISPLAY_NAME, name)
			put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
			put(MediaStore.Video.Media.DATA, absolutePath)
		}
	}

	// From Q the entry is created first and the bytes are copied into it, as its location is given
	// by RELATIVE_PATH, not by this file's path.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		val cr: ContentResolver = context.contentResolver ?: return
		val resultUri: Uri? = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
		Log.w("CameraAR-ext", "File.addVideoToGallery(mime: \"$mime\") path: \"$absolutePath\" resultUri: \"$resultUri\"")

		if (resultUri != null) {
			var outputStream: OutputStream? = null
			var inputStream: InputStream? = null
			try {
				outputStream = cr.openOutputStream(resultUri)
				if (outputStream != null) {
					inputStream = this.inputStream()
					inputStream.copyTo(outputStream)
				}
			} catch (e: Exception) {
				Log.e("CameraAR-ext", "fail to copy file (size: ${length().humanReadableByteCount()}) to (\"$resultUri\" <- \"$absolutePath\") because: $e")
				// Removes the inserted row so a failed copy leaves no empty gallery entry.
				cr.delete(resultUri, null, null)
			} finally {
				// Each stream is closed in its own try so a failure on one still closes the other.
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
		val result: Uri? = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
		Log.w("CameraAR-ext", "File.addVideoToGallery(mime: \"$mime\") path: \"$absolutePath\" result: \"$result\"")
	}
}

//----------------------------------------------------------------
fun File.allSubFiles(): List<File> {
	// Walks recursively; the name and path checks are case-insensitive as both are uppercased.
	return walk()
		.filter {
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
	val reader = bufferedReader(charset)
	do {
		val line = reader.readLine()
	} while (line != null && !action(line))
}

//----------------------------------------------------------------
fun ByteArray.bin2Hex(): String {
	// Two uppercase hex digits per byte, negative bytes as unsigned, e.g. [0x0A, -1] gives "0AFF".
	return this.joinToString("") { "%02X".format(it) }
}

//----------------------------------------------------------------
fun ByteArray.bin2HexRaw(): String {
	return this.joinToString("") { "%x2".format(it) }
}

//----------------------------------------------------------------
fun MediaTableItem.checkSize(value: Int): Boolean {
	// A size from the config for this relativePath takes precedence over the item's own size.
	value.configFileSize(relativePath)?.let { return value == it }

	return value == size
}

//----------------------------------------------------------------
fun Activity.coloredStatusAndNavigation(@ColorInt statusColor: Int = 0x00000000, @ColorInt navColor: Int = 0x00000000) {
	window?.let { w ->
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, navColor != 0)
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//make full transparent statusBar
			setWindowFlag(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				true
			)
			w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		}
	}
}

//----------------------------------------------------------------
fun Activity.configureCatalogIcon() {
	// The badge shows while the first-time flag has never been stored, as it defaults to true.
	val badged = KEY_BADGE_CATALOG.loadBoolVar(false) || KEY_BADGE_FIRST_TIME.loadBoolVar(true)
	val selected = KEY_PAGE_CATALOG.loadBoolVar(false)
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
	// UNSPECIFIED lets the view take its own wanted size; layout must run before draw.
	val widthUnspecified: Int = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
	measure(widthUnspecified, widthUnspecified)
	layout(0, 0, measuredWidth, measuredHeight)

	// Throws if the measured width or height is 0.
	val bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
	// Starts fully transparent so unpainted areas stay clear.
	bitmap.eraseColor(0x00000000)

	val canvas = Canvas(bitmap)
	draw(canvas)

	return bitmap
}

//----------------------------------------------------------------
fun ByteArray.combine(value: ByteArray): ByteArray {
	val len = value.size
	// The result always has the receiver's length, whatever the key length.
	val out = ByteArray(size)
	for (i in indices) {
		// Repeats value as a key, so out[i] = this[i] xor value[i % len]; with 5 bytes and a
		// 2-byte key the key indices are 0,1,0,1,0. An empty value makes i % 0 throw
		// ArithmeticException.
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

	// The prefix check is case-sensitive.
	return if (!startsWith("http://") && !startsWith("https://")) "http://$this"
	else this
}

//----------------------------------------------------------------
fun String.convertToPhoneLink(): String {
	if (this.isBlank()) return this

	// Keeps only '+' and digits, e.g. "+7 (495) 123" gives "tel:+7495123".
	return "tel:" + this.filter { "+0123456789".contains(it) }
}

//----------------------------------------------------------------
fun Int.crop(a: Int, b: Int): Int {
	// When the range is empty or reversed, a is returned as is, without comparing this.
	if (a >= b)
		return a

	// Clamps into a..b, e.g. 5.crop(0, 3) = 3 and (-1).crop(0, 3) = 0.
	return max(a, min(this, b))
}

//----------------------------------------------------------------
fun Int.configBGType(key: String): String? {
	val config = ConfigAPI.config

	// Null when no config is loaded or no effect has this file; the first matching effect wins.
	return config?.effects?.find { it.file == key }?.bg
}

//----------------------------------------------------------------
fun Int.configFileSize(key: String): Int? {
	val config = ConfigAPI.config

	return config?.effects?.find { it.file == key }?.size
}
