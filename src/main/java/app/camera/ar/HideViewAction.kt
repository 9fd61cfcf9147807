package app.camera.ar

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.removeObserve

/**
 * Main-thread counterpart of DeferredAction mode 1: detaches an overlay's touch observer from the
 * "ACTION_ALL" signal it was subscribed to.
 */
class HideViewAction(private val observer: Observer<Any>, val mode: Int) : Runnable {
    override fun run() {
        "ACTION_ALL".removeObserve(observer)
    }
}
