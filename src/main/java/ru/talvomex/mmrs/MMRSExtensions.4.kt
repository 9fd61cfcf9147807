package ru.talvomex.mmrs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import android.util.Patterns
import android.view.View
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
import com.google.android.play.core.tasks.OnFailureListener
import com.google.android.play.core.tasks.OnSuccessListener
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.text.StringCharacterIterator
import kotlin.math.min

fun ByteBuffer.hexDump(offset:Int = 0, length:Int = 16, wordLength:Int = 4, rowLength:Int = 16):String{
    if(position() >= limit()) return "position ${position()} >= ${limit()}"
    var retString: String = ""
    val length = min(length, limit())
    for(i in 0 until length){
        try{
            // The get is absolute, so position is never moved. Any read failure returns just the
            // exception message, not a partial dump.
            var bst = this[offset + i]
            var string = bst.toUByte().toString(16).toUpperCase().padStart(2, '0')
            // Rows break on rowLength and words on wordLength. For example, bytes 01 to 05 with
            // wordLength 4 print "01020304 05".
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
        // The token is read before clearFocus, because currentFocus may be null once focus is
        // cleared.
        val token = currentFocus?.windowToken
        currentFocus?.clearFocus()
        imm?.hideSoftInputFromWindow(token, 0)
    }
}

fun String.httpFix(): String {
    if (this.length == 0) return this
    // Any string containing "://" is returned unchanged, whatever its scheme.
    return if(!this.contains("://")) """http://$this""" else this
}

fun String.httpsFix(): String {
    if (this.length == 0) return this
    return if(!this.contains("://")) """https://$this""" else this
}

// SI (1 k = 1,000)
fun Long.humanReadableByteCount(): String? {
    var bytes = this
    if (-1000 < bytes && bytes < 1000) return "$bytes B"
    val ci = StringCharacterIterator("kMGTPE")
    // Step up a unit while the value would round to 1000.0 or more
    while (bytes <= -999950 || bytes >= 999950) {
        bytes /= 1000
        ci.next()
    }
    // The loop has just left bytes one unit below the shown one, which is why the unit letter is
    // already a step ahead. For example, 999950 becomes 999, printed as "1.0 MB" rather than
    // "1000.0 kB". The format uses the default locale, so the decimal mark may be a comma.
    return String.format("%.1f %cB", bytes / 1000.0, ci.current())
}

// Binary (1 KiB = 1,024)
fun Long.humanReadableByteCountBin(): String? {
    // Math.abs(Long.MIN_VALUE) overflows and stays negative, so MIN_VALUE is swapped for MAX_VALUE
    // before the unit is chosen.
    val absB = if (this == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(this)
    if (absB < 1024) {
        return "$this B"
    }
    var value = absB
    val ci = StringCharacterIterator("KMGTPE")
    // This runs five checks, at shifts 40, 30, 20, 10 and 0. Each threshold crossed moves one unit
    // up from KiB, so the largest unit is EiB.
    for (i in 40 downTo 0 step 10) {
        if (absB > 0xfffccccccccccccL shr i) {
            value = value shr 10
            ci.next()
        }
    }
    // Shifting was done on the absolute value, so the sign is put back here. For example, -1536
    // gives "-1.5 KiB".
    value *= java.lang.Long.signum(this).toLong()
    return String.format("%.1f %ciB", value / 1024.0, ci.current())
}

fun String.imageFileName(ext: String = ".jpg"): String {
    // The text is lowercased first, so inputs that differ only in case map to the same file name.
    val data = this.toLowerCase()
    return "${data.md5()}$ext"
}


fun File.imageSize(): Point{
    val bmOptions = BitmapFactory.Options()
    // Only the header is decoded here, so no pixel memory is allocated. On failure outWidth and
    // outHeight are -1, which line 114 turns into 0.
    bmOptions.inJustDecodeBounds = true
    BitmapFactory.decodeFile(this.absolutePath, bmOptions)
    val size = Point(Math.max(0, bmOptions.outWidth), Math.max(0, bmOptions.outHeight))
    if(size.x == 0 && size.y == 0)
        Log.e("CameraAR-is", """fail to get imageSize of "${this.absolutePath}", fileSize: ${this.length()}""")
    return size
}

fun Activity.initUIFooter(unnecessaryMenuItems: Array<Menu>){
    // Items in the array save their key as true. The others save false and get an empty click
    // listener, which replaces any listener already set.
    if(!unnecessaryMenuItems.contains(Menu.GALLERY)) {
        KEY_PAGE_GALLERY.saveBoolVar(false)
        findViewById<View?>(R.id.gallery_bt)?.setOnClickListener { }
    } else {
        KEY_PAGE_GALLERY.saveBoolVar(true)
        val menuGalleryIcon = findViewById<ImageView?>(R.id.galleryMenuIcon)
        menuGalleryIcon?.setColorFilter(ContextCompat.getColor(this, R.color.menu_selected_tint_color))
        findViewById<View?>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_100))
    }

    if(!unnecessaryMenuItems.contains(Menu.CAMERA)) {
        KEY_PAGE_CAMERA.saveBoolVar(false)
        findViewById<View?>(R.id.snapshot_bt)?.setOnClickListener { }
    } else {
        KEY_PAGE_CAMERA.saveBoolVar(true)
    }

    if(!unnecessaryMenuItems.contains(Menu.CONTACTS)) {
        KEY_PAGE_CATALOG.saveBoolVar(false)
        findViewById<View?>(R.id.contacts_bt)?.setOnClickListener { }
        this.configureCatalogIcon()
    } else {
        KEY_PAGE_CATALOG.saveBoolVar(true)
        this.configureCatalogIcon()
        // This runs after the gallery branch, so when both items are listed, white_70 is the
        // background that remains.
        findViewById<View?>(R.id.footerPlashka)?.setBackgroundColor(ContextCompat.getColor(this, R.color.white_70))
    }

    var isInstantApp = isInstantApp()

    val menu_gallery_lock = findViewById<ImageView?>(R.id.menuGalleryLock)
    val menu_camera_lock = findViewById<ImageView?>(R.id.menuCameraLock)
    val menu_katalog_lock = findViewById<ImageView?>(R.id.menuKatalogLock)

    menu_gallery_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
    menu_camera_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
    menu_katalog_lock?.visibility = if(isInstantApp) View.VISIBLE else View.GONE
}

fun Activity.installModulesThen(names: Set<String>, onInstallSuccess: (() -> Unit)? = null): SplitInstallManager {
    val splitInstallManager = SplitInstallManagerFactory.create(this)
    val installer = "$splitInstallManager"
    Log.w("CameraAR-pfmi", "installModulesThen() modules: $names installer: $installer, installed modules: ${splitInstallManager.installedModules}")

    val listener = object: SplitInstallStateUpdatedListener{
        override fun onStateUpdate(state: SplitInstallSessionState) {
            Log.w("CameraAR-pfmi", "SplitInstallStateUpdatedListener() SessionState: $state, sessionId: ${state.sessionId()}, status: ${state.status()}, errorCode: ${state.errorCode()}, bytesDownloaded: ${state.bytesDownloaded()}, totalBytesToDownload: ${state.totalBytesToDownload()}, hassTerminateStatus: ${state.hasTerminalStatus()}")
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
                        if(BuildCompat.isAtLeastO()) {
                            SplitInstallHelper.updateAppInfo(this@installModulesThen)
                            // The callback is posted so that it runs after updateAppInfo has
                            // returned. Handler() binds to the calling thread's Looper, so the
                            // listener's thread must have one.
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
                    // FAILED and CANCELED post to the same signal as INSTALLED. Receivers must
                    // read KEY_STATUS to tell success apart from failure.
                    SIGNAL_MODULE_INSTALATION_COMPLETED.postValue(dictionary)
                }
                SplitInstallSessionStatus.CANCELING -> {}
                SplitInstallSessionStatus.UNKNOWN -> {}
            }
        }
    }

    // The listener is registered before startInstall so that no early state update is missed.
    splitInstallManager.registerListener(listener)
    // Only weak references are published, so this signal alone never keeps the installer or the
    // listener alive.
    SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED.setValue(
        mapOf<String, Any>(
            KEY_MODULE_INSTALLER to WeakReference<SplitInstallManager>(splitInstallManager),
            KEY_MODULE_INSTALLER_LISTENER to WeakReference<SplitInstallStateUpdatedListener>(listener)
        )
    )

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
                // Only a SplitInstallException shows an alert. Any other exception is only logged.
                val splitInstallException = (exception as? SplitInstallException)
                splitInstallException?.let {
                    val alertController = AlertController(this@installModulesThen)
                    alertController.displayAlert(R.string.error, this@installModulesThen.resources.getString(R.string.error), "errorCode: ${it.errorCode.convertToSplitInstallErrorCodeName()}\nmessage: ${it.localizedMessage}\ncause: ${it.cause}")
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
    // When there is no active network, the result is false.
    return cm.activeNetworkInfo?.isConnected ?: false
}

fun String.isEmail(): Boolean {
    // Surrounding whitespace is ignored.
    return Patterns.EMAIL_ADDRESS.matcher(this.trim()).matches()
}

fun String.isHttpOrHttps(): Boolean{
    return this.startsWith("http://", true) || this.startsWith("https://", true)
}
