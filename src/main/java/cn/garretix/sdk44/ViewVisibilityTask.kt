/*
 * Runnable that sets a view's visibility by mode: hide, reset through the controller, or show it
 * transparent.
 */
package cn.garretix.sdk44

import android.view.View

class ViewVisibilityTask(val view: View, val mode:Int) : Runnable {
    override fun run() {
        when(mode){
            1-> view.visibility = View.INVISIBLE
            0-> GarreTix44Controller.resetDotView(view)
            else -> {
                view.visibility = View.VISIBLE
                view.alpha = 0f
            }
        }
    }
}
