/*
 * Observer that checks an emitted map for expectedId under the dialog's subtitle key, then reads a
 * Float progress under its unitLabel key and posts it to the dialog on the main thread.
 */
package app.activation

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.DialogManager

class ProgressObserver(private val owner: DialogManager.ProgressDialog, private val expectedId: Int) :
Observer<Any> {
    override fun onChanged(value: Any) {
        val map = value as? Map<*, *> ?: return
        val id = map[owner.subtitle] as? Int ?: return
        if (id == expectedId) {
            // A progress stored as any other type, such as a Double, is dropped with no update.
            val progress = map[owner.unitLabel] as? Float ?: return
            Handler(Looper.getMainLooper()).post(ProgressRunnable(owner, progress))
        }
    }
}
