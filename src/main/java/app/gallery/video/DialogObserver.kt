/*
 * Turns a parameter map posted to the observer into a DialogManager.showDialog call. Any key that
 * is missing or has the wrong type falls back to its default.
 */
package app.gallery.video

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.gallery.GalleryActivity

class DialogObserver(private val activity: GalleryActivity) : Observer<Any> {

    override fun onChanged(o: Any) {
        // Any value that is not a map gives an empty map, so a bare signal shows an untitled,
        // cancelable dialog with all defaults.
        val parameters = if(o is Map<*, *>) o as Map<String, Any> else emptyMap()

        val title = (parameters["title"] as? String) ?: ""
        val message = (parameters["message"] as? String) ?: ""
        val forceUIThread = (parameters["forceUIThread"] as? Boolean) ?: false
        val clickAction = (parameters["clickAction"] as? () -> Unit) ?: EmptyFunction
        val autoCloseTime = (parameters["autoCloseTime"] as? Double) ?: -1.0
        val cancelable = (parameters["cancelable"] as? Boolean) ?: true
        DialogManager.showDialog(
            DialogManager(activity),
            title.hashCode(),
            title,
            message,
            clickAction,
            autoCloseTime,
            cancelable
        )
    }
}
