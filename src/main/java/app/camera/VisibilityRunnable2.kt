/*
 * Sets a view's visibility from mode: 0, 1 and 4 give GONE, 2 gives INVISIBLE, and 3 or any other
 * value gives VISIBLE.
 */
package app.camera

import android.view.View

class VisibilityRunnable2(private val view: View, private val mode: Int) : Runnable {
    override fun run() {
        when( mode ) {
            0 -> view.visibility = View.GONE
            1 -> view.visibility = View.GONE
            2 -> view.visibility = View.INVISIBLE
            3 -> view.visibility = View.VISIBLE
            4 -> view.visibility = View.GONE
            else -> view.visibility = View.VISIBLE
        }
    }
}
