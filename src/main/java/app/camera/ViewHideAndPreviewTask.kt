/*
 * Runnable with two modes chosen by the secondary constructor. Kind 0 hides a view and opens
 * PreviewVideoActivity for a file; kind 1 runs a task and then wakes a thread waiting on a
 * handler's monitor. The private constructor stores the arguments untyped, and run() casts them
 * back according to kind.
 */
package app.camera

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import java.io.File
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoActivity
import ru.talvomex.mmrs.getLocalizedString

class ViewHideAndPreviewTask private constructor(
    private val kind: Int,
    private val target: Any?,
    private val view: Any?,
    private val host: Any?
) : Runnable {

    constructor(view: View, filePath: Any?, activity: CameraActivity) : this(0, filePath, view, activity)

    constructor(handler: Any, task: () -> Unit, done: Ref.BooleanRef) : this(1, handler, task, done)

    override fun run() {
        when (kind) {
            0 -> {
                val rootView = view as View
                val activity = host as CameraActivity
                rootView.visibility = View.GONE
                val file = File(target.toString())
                try {
                    val intent = Intent(activity, PreviewVideoActivity::class.java)
                    intent.putExtra("file", file.canonicalPath)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                val handler = target as Any
                @Suppress("UNCHECKED_CAST")
                val task = view as () -> Unit
                val done = host as Ref.BooleanRef
                Log.w("CameraAR-arvi-exo", "onLooperAwait($handler) handler.post... INSIDE ...")
                try {
                    task()
                } finally {
                    // In finally, notify() and setting done both run under the handler's lock. A
                    // waiter is released even when task throws, and a waiter that checks done
                    // while holding the lock sees true once it wakes.
                    synchronized(handler) {
                        (handler as Object).notify()
                        done.element = true
                        Log.w("CameraAR-arvi-exo", "onLooperAwait($handler) handler.post... INSIDE ... OK")
                    }
                }
            }
        }
    }
}
