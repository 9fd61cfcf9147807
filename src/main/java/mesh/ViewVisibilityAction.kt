package mesh

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.removeObserve

/**
 * Main-thread step for a 3D model's touch handling; mode 0 detaches the model's previous scroll
 * observer from the "ACTION_ALL" touch signal (a null observer does nothing).
 */
class ViewVisibilityAction(private val observer: Observer<Any>?, val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) observer?.let { "ACTION_ALL".removeObserve(it) }
    }
}
