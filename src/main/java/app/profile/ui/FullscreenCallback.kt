/*
 * Moves the player's fullscreen view into the activity's content root on entering fullscreen and
 * removes it on exit. The current view is shared through fullscreenHolder so both callbacks see
 * the same reference.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Ref
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener

internal class FullscreenCallback(
    private val activity: ComponentActivity,
    private val fullscreenHolder: Ref.ObjectRef<View?>
) : FullscreenListener {
    override fun onExitFullscreen() {
        (fullscreenHolder.element?.parent as? ViewGroup)?.removeView(fullscreenHolder.element)
        // Cleared so that a repeated exit finds nothing to remove.
        fullscreenHolder.element = null
    }

    override fun onEnterFullscreen(
        fullscreenView: View,
        exitFullscreen: () -> Unit
    ) {

        activity.findViewById<ViewGroup>(android.R.id.content).addView(fullscreenView)
        fullscreenHolder.element = fullscreenView
    }
}
