/*
 * Wraps a click action so that clicks arriving under 500 ms after the previous click are dropped.
 */
package app.view.anim

import android.os.SystemClock
import android.view.View

class DebouncedClickListener(
    private val action: (View) -> Unit
): View.OnClickListener {

    private val debounceIntervalMs: Long = 500L
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val res = SystemClock.elapsedRealtime() - lastClickTime >= debounceIntervalMs
        // Updated even for dropped clicks, so steady fast tapping keeps being suppressed.
        lastClickTime = SystemClock.elapsedRealtime()
        if (res)
            action.invoke(v)
    }
}
