/*
 * Click callback that logs the group's tag as a warning, then selects the renderer item at index
 * with true.
 */
package app.camera3

import android.util.Log
import android.view.ViewGroup

class ClickLogAction(
        private val group: ViewGroup, private val renderer: ZodiakRenderer, val index: Int)
    : () -> Unit {
    override fun invoke()
    {
        Log.w("CameraAR-zr", "${group.tag} is Clicked")
        renderer.selectZodiak(index, true)
    }
}
