/*
 * When run, sets the view to VISIBLE for mode 0 and to INVISIBLE for any other mode; it never uses
 * GONE.
 */
package app.camera

import android.view.View

class VisibilityRunnable(val view: View, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                view.setVisibility(View.VISIBLE)
            }

            else -> view.setVisibility(View.INVISIBLE)
        }
    }
}
