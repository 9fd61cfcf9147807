/*
 * Runnable that applies one view change, chosen by an integer action code, on whatever thread runs
 * it.
 */
package app.camera

import android.view.View
import android.window.SplashScreenView

class ViewActionRunnable(
    val view: View,
    val action: Int
) : Runnable {

    // 0 и 1 скрывают view, иначе view — SplashScreenView, который удаляется
    override fun run() {
        when(action) {
            0 -> {
                view.visibility = View.INVISIBLE
            }
            1 -> {
                view.visibility = View.INVISIBLE
            }
            else -> {
                // For any other view type this cast throws ClassCastException.
                val v = view as SplashScreenView
                v.remove()
            }
        }
    }
}
