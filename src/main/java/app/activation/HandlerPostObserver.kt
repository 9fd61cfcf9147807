/*
 * Observer that closes the owning progress dialog when an emitted map holds expectedId under the
 * key given by the dialog's subtitle.
 */
package app.activation

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.DialogManager

class HandlerPostObserver(private val owner: DialogManager.ProgressDialog, private val expectedId: Int) :
Observer<Any> {
    override fun onChanged(value: Any) {
        val map = value as? Map<*, *> ?: return
        val id = map[owner.subtitle]
        // Dismissal is posted to the main looper, so it runs on the main thread whatever thread
        // delivers the value; a non-Int entry or a different id leaves the dialog open.
        if (id is Int && id == expectedId) Handler(Looper.getMainLooper()).post { owner.dismiss() }
    }
}
