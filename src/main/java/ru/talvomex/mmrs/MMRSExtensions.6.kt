package ru.talvomex.mmrs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.random.Random
import ru.talvomex.mmrs.signal.LiveSignal

/**
 * Выполняет блок кода в потоке Главном Потоке приложения.
 */
fun Int.runOnMainThreadBlocking(callback: () -> Unit) {
    // Off the main thread, the callback is posted to the main looper and the caller polls until it
    // finishes. On the main thread it runs directly, because waiting there would block the looper
    // that has to run the posted callback.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        val handler = Handler(Looper.getMainLooper())
        var locked = true
        handler.post {
            try {
                callback()
            } finally {
                // Cleared in finally so the waiting thread is released even when the callback
                // throws. The exception then surfaces on the main thread, not in the caller.
                locked = false
            }
        }
        // Polls every 10 ms, so the caller returns up to about 10 ms after the callback ends.
        while (locked) {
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
    // With no directory given, the file goes to getVideoFilesDirectory().
    val d : String = if (directory != null) directory else "".getVideoFilesDirectory()
    try {
        // Failures are only logged. The caller cannot tell whether the file was written.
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
    // Uses the current activity, or else the application context. The result is false only when
    // neither exists. commit() writes synchronously on the calling thread.
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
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
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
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
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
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
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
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
    // Unlike the other setters, there is no application-context fallback. Without a current
    // activity this returns false.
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
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return false
    with (PreferenceManager.getDefaultSharedPreferences(act).edit()) {
        putString(this@saveStringVar, value)
        commit()
    }
    return true
}

/**
 * The argument is the key and the receiver is the stored value. Without any context nothing is
 * saved.
 */
fun Int.saveVar(name: String) {
    val act = MyApp.currentActivity?.get() ?: MyApp.self?.applicationContext ?: return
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
    // Does nothing when there is no parent or the parent is not a ViewGroup.
    val parent = parent as? ViewGroup ?: return
    val children = mutableListOf<View>()

    for (i in 0 until parent.childCount) {
        children += parent.getChildAt(i)
    }

    children -= this
    // Rebuilds the child list with this view at index 0, so it is drawn first and appears behind
    // the rest. The other children keep their relative order.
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
public fun String.setValue(value: Any? = null, atleastState: Lifecycle.State = Lifecycle.State.STARTED){
    LiveSignal.get(this).setValue(value, atleastState)
}

//endregion

/**
 *  Устанавливает или снимает флаги [bits] окна активности.
 *  */
fun Activity.setWindowFlag(bits: Int, on: Boolean) {
    val win = window
    val winParams = win?.attributes
    // Only the given bits change. For example, flags 0b0101 with bits 0b0100 and on = false gives
    // 0b0001.
    winParams?.let {
        if (on) {
            it.flags = it.flags or bits
        } else {
            it.flags = it.flags and bits.inv()
        }
    // The attributes are assigned back so the window applies the changed flags.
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
        // With no context the file is returned unchanged and nothing is shown.
        if (context == null) return this
        // The authority must match a provider declared as packageName + ".provider". A file
        // outside that provider's configured paths makes this throw, and the exception is only
        // logged.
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
            // From KitKat on, the persistable grant is added to the read grant.
            addFlags(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                else
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // An empty mime leaves the intent type unset.
            if (mime.isNotEmpty()) type = mime
        }
        context?.startActivityForResult(Intent.createChooser(intent, title), requestCode)
    } catch (e: Exception) {
        Log.w("share", "File.share fail with error ${e.localizedMessage}")
    }
    // Always returns the receiver, whether or not sharing started.
    return this
}

/**
 * Возвращает размеры изображения [Point] из файла этого пути [File].
 */
fun File.sizeOfImage(): Point? {
    val p = imageSize()
    // A size of (0, 0) is treated as an unreadable image.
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
        // Decoding failures and exceptions such as a missing file both yield null. The stream is
        // closed in finally in every case.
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
    val res = this.toHashed()
    // The extension is the text after the last dot. Without a dot, split returns the whole string
    // and the result is the hash alone, for example "a.b.json" gives the hash plus ".json".
    val ext = this.split(".").last()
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
    // The read happens inside the loop condition, so each chunk is read and tested for -1 (end of
    // stream) in one step.
    while (-1 != run {
            length = read(buffer)
            length
        }
    ) {
        if (length != -1) result.write(buffer, 0, length)
    }
    // Decoded once at the end rather than per chunk, so a multi-byte UTF-8 character split across
    // two 1024-byte reads stays intact.
    return result.toString("UTF-8")
}

fun Context.toast(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastLong(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()

fun View.traceHierarchy(id : Int = 1 ) {
    val last = this
    // The random suffix (100–998) tells apart tracers started with the same id.
    val idStr = "thread[${id}]_${Random.nextInt(100, 999)}"
    // The thread loops once per second for the life of the process. Nothing stops it.
    val th = Thread {
        while (true) {
            Thread.sleep(1000)
            try {
                var count = 1
                var view = last
                var text = ""
                // Walks up at most 99 levels. It stops at the first view whose parent is not a
                // View, and that top view is not logged.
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
                // Any exception is logged in place of the trace, and the loop continues.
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
