/*
 * On a playback error, unchecks the play toggle. Returning true marks the error as handled, so
 * MediaPlayer does not call its completion listener.
 */
package app.camera

import android.media.MediaPlayer
import android.widget.ToggleButton

class VideoErrorListener(
@JvmField val playButton: ToggleButton
) :
    MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playButton.isChecked = false
        return true
    }
}
