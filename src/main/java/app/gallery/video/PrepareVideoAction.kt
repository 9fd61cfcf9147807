/*
 * Prepares the shared MediaPlayer for one video path and attaches the prepared, completion and
 * error listeners, which carry playback on from there. loadVideo2 creates this action and either
 * invokes it at once or stores it as the holder's pending action.
 */
package app.gallery.video

import android.media.MediaPlayer
import android.util.Log
import android.view.TextureView
import kotlin.jvm.internal.Ref

class PrepareVideoAction(private val videoPath: String, private val playerRef: Ref.ObjectRef<MediaPlayer>,
                         private val adapter: GalleryPagerAdapter,
                         private val videoView: TextureView,
                         private val holder: PreviewPlayer,
                         private val position: Int) :
    Function0<Any> {

    /**
     * This is always null here, so VideoPreparedListener skips its extra callback.
     */
    private val onPreparedCallback: ((MediaPlayer) -> Any)? = null

    override fun invoke(): Any {
        Log.w("CameraAR-gipa", "playInstructions enter videoPath: \"" + videoPath + "\" ")
        // reset() returns a reused player to the idle state, where setDataSource is allowed. On a
        // new player it changes nothing.
        playerRef.element.reset()
        Log.w("CameraAR-gipa", "playInstructions mediaPLayer.reset() videoPath: \"" + videoPath + "\"")

        try {
            playerRef.element.setDataSource(videoPath)
            playerRef.element.prepareAsync()
        } catch (e: Exception) {
            Log.e("CameraAR-gipa", "playInstructions mediaPLayer.setDataSource(\"" + videoPath + "\"), prepareAsync() exception: " + e.toString())
            return Unit
        }
        Log.w("CameraAR-gipa", "playInstructions mediaPLayer.setDataSource(\"" + videoPath + "\"), prepareAsync() success")
        playerRef.element.setOnPreparedListener(
            VideoPreparedListener(
                videoPath,
                adapter,
                videoView,
                holder,
                position,
                onPreparedCallback
            )
        )
        playerRef.element.setOnCompletionListener(
            VideoCompletionListener(
                videoPath,
                adapter,
                videoView,
                holder,
                position
            )
        )
        playerRef.element.setOnErrorListener(
            VideoErrorListener(
                position
            )
        )

        Log.w("CameraAR-gipa", "playInstructions exit videoPath: \"" + videoPath + "\"")
        return Unit
    }
}
