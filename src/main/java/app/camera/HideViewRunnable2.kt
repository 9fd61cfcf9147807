/*
 * Runs one of two deferred UI steps chosen by mode, casting target and payload to suit that mode.
 */
package app.camera

import android.view.View
import androidx.fragment.app.Fragment
import ar.ui.ScannerFragment
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings

class HideViewRunnable2(val target: Fragment, val payload: Any?, val mode: Int) : Runnable {
    override fun run() {
        // Mode 0 hides a DisplaySettings fragment's view, skipping this if the view isn't created,
        // then calls the optional callback; any other mode needs a ScannerFragment target and a
        // View payload whose loading state is switched off.
        if (this.mode == 0) {
            val target = this.target as DisplaySettings
            val payload = this.payload as (() -> Unit)?
            val view = target.view
            if (view != null) {
                view.setVisibility(View.GONE)
            }
            if (payload != null) {
                payload.invoke()
            }
            return
        }
        val target = this.target as ScannerFragment
        val payload = this.payload as View
        ScannerFragment.Companion.setLoadingState(payload, false)
    }
}
