/*
 * Tap callback that ignores the tapped view and toggles fullscreen on the player it was built
 * with.
 */
package ru.talvomex.mmrs.cameraeasyar2

import android.view.View

import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class ControlTapHandler(private val player: VideoPlayerControllerViewPlusMediaPLayer) : (View) -> Unit {
    override fun invoke(v: View) {
        player.toggleFullscreen()
    }
}
