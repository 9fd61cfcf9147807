/*
 * When playback ends, unchecks the play toggle and rewinds the player to the start for the next
 * play.
 */
package app.camera

import android.media.MediaPlayer
import android.widget.ToggleButton

class VideoCompletionListener(
@JvmField val playButton: ToggleButton
) :
    MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer) {
        playButton.isChecked = false
        mp.seekTo(0)
    }
}
