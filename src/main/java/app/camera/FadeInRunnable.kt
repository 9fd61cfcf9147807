/*
 * Shows the scanning frame only when alpha is at least 0.5; otherwise it does nothing.
 */
package app.camera

import android.view.View

class FadeInRunnable(
    val scanningFrame: View,
    val alpha: Float
): Runnable {

    override fun run() {
        if(alpha >= 0.5f) {
            scanningFrame.visibility = View.VISIBLE
        }
    }
}
