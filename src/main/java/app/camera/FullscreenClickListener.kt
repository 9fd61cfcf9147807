package app.camera

import android.content.Intent
import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenStreamVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity

/**
 * Opens the video shown in the marker's video frame full screen, from its current position.
 * Streamed videos go to the stream player, local files to the file player.
 */
class FullscreenClickListener(private val activity: CameraActivity, private val videoFrame: View) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val holder = activity.videoHolder ?: return
        val video = holder.videoRef?.get() ?: return
        val path = holder.path ?: video.url()
        val size = video.getSize()
        val position = video.currentPosition()
        video.pause()
        val target = if (path.startsWith("http")) FullscreenStreamVideoActivity::class.java else FullscreenVideoActivity::class.java
        activity.startActivity(Intent(activity, target).apply {
            putExtra(AppConstants.EXTRA_VIDEO_PATH, path)
            putExtra(AppConstants.EXTRA_START_POSITION, position.toLong())
            putExtra(AppConstants.EXTRA_VIDEO_ASPECT, floatArrayOf(size.data[0].toFloat(), size.data[1].toFloat()))
        })
    }
}
