/*
 * Runs when the MediaPlayer has prepared a video for FullscreenVideoActivity. It works out the
 * video size, falling back to activity.videoAspect when the reported sizes are missing or extreme,
 * and stores that size on the activity. It then sizes the video view to fit the container with its
 * aspect ratio kept. Next it seeks to seekPosition. Only when both the play toggle and the seek
 * bar exist does it wire their listeners, set the player's completion and error listeners, publish
 * the player on the activity and start the time display through timerPulse.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoView

/**
 * seekPosition is a millisecond position passed to seekTo.
 */
class VideoPreparedListener(val container: View, val activity: FullscreenVideoActivity, val videoView: FullscreenVideoView, val seekPosition: Long
): MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        Log.w("CameraAR-fva", "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height})")

        // aspect ratio
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)

        // The raw reported size is stored first and overwritten further down with the corrected
        // size.
        activity.videoWidth = mediaPlayer.videoWidth
        activity.videoHeight = mediaPlayer.videoHeight

        var height = mediaPlayer.videoHeight.toFloat()
        var width = mediaPlayer.videoWidth.toFloat()

        Log.w("CameraAR-fva", "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height})")

        // Container width over height; compared with the video's width over height to decide which
        // side fills the container.
        var k2_uSide = container.width.toFloat() / container.height

        // Height over width, with width floored at 1 to avoid dividing by zero. Above 8 the video
        // counts as implausibly tall and its width is rebuilt from the aspect; for example, 1920
        // by 100 gives 19.2.
        val debugY = height / maxOf(width, 1f)
        // при некорректных размерах видео недостающая сторона берётся из activity.videoAspect
        if (width <= 0 && height > 0) {
            // videoAspect[0] is used as the width part and videoAspect[1] as the height part; for
            // example, 2 and 1 with height 500 give width 1000.
            width = activity.videoAspect[0]/activity.videoAspect[1] * height
        } else if (debugY > 8 && height > 0) {
            width = activity.videoAspect[0]/activity.videoAspect[1] * height
        } else if (width > 0 && height <= 0) {
            height = width / (activity.videoAspect[0]/activity.videoAspect[1])
        } else if (width <= 0 && height <= 0) { // пограничный случай
            if (activity.videoAspect[0] > activity.videoAspect[1]) {
                width = 1024f
                height = width / (activity.videoAspect[0]/activity.videoAspect[1])
            } else {
                height = 1024f
                width = activity.videoAspect[0]/activity.videoAspect[1]*height
            }
        }

        activity.videoWidth = width.toInt()
        activity.videoHeight = height.toInt()

        var k1 = width / height // размещение

        // The video is wider in proportion than the container, so it fills the width and gets
        // height width / k1. For example, a 1080×1920 container and a 1920×1080 video give height
        // 1080 / 1.778 ≈ 607, centred vertically.
        if (k1 > k2_uSide) {
            Log.w("CameraAR-fva",
                "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height}) Видео - толстое k1 > k2 ($k1 > $k2_uSide)")

            // Resets any earlier scale so that the layout size alone sets the shown size.
            videoView.scaleY = 1f

            videoView.scaleX = 1f

            val newParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (container.width / k1).toInt(), Gravity.CENTER)

            Log.w("CameraAR-fva",
                "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height}) Видео - толстое k1 > k2 ($k1 > $k2_uSide)\n result LayoutParams{width: MATCH_PARENT, height: ${(container.height * k2_uSide / k1).toInt()} ((sH * k2 / k1).toInt() -> sH: ${container.height.toFloat()}, k2: $k2_uSide, k1 $k1) }")
            videoView.layoutParams = newParams
        } else {
            Log.w("CameraAR-fva",
                "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height}) Видео - узкое k1 <= k2 ($k1 <= $k2_uSide)")

            videoView.scaleX = 1f
            videoView.scaleY = 1f

            // The video is proportionally narrower, so it fills the height and gets width height ×
            // k1. For example, a 1080×1920 container and a 720×1280 video give width 1920 × 0.5625
            // = 1080.
            val newParams = FrameLayout.LayoutParams((container.height * k1).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

            Log.w("CameraAR-fva",
                "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) view.size: (${container.width}x${container.height}) Видео - узкое k1 <= k2 ($k1 <= $k2_uSide)\n result LayoutParams{width: ${(container.height * k2_uSide / k1).toInt()} ((sH * k2 / k1).toInt() -> sH: ${container.height.toFloat()}, k2: $k2_uSide, k1 $k1), height: MATCH_PARENT}")
            videoView.layoutParams = newParams
        }

        // From Android O, SEEK_CLOSEST lands on the nearest frame rather than only a sync frame;
        // older versions take an int position in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(seekPosition, MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer.seekTo(seekPosition.toInt()) // позиция in Milliseconds
        }

        // make active
        val playToggle = activity.findViewById<ToggleButton>(R.id.playToggle)
        // The toggle gets CheckedChangeListener with key 1 and is stored on the activity even if
        // the seek bar turns out to be missing.
        playToggle?.let {
            playToggle.setOnCheckedChangeListener(
                CheckedChangeListener(activity, 1)
            )
            activity.playToggle = playToggle
        }

        if (playToggle != null) {
            val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
            seekBar?.let {
                seekBar.setOnSeekBarChangeListener(
                    VideoSeekListener(activity)
                )
            }

            // Everything below needs both views; without the seek bar, the player is not stored on
            // the activity and no completion or error listeners are set.
            if (seekBar != null) {
                // The toggle starts in the state that matches whether the player is already
                // playing.
                playToggle.isChecked = mediaPlayer.isPlaying

                // set event listeners
                mediaPlayer.setOnCompletionListener(
                    VideoCompletionListener(playToggle)
                )
                mediaPlayer.setOnErrorListener(
                    VideoErrorListener(playToggle)
                )

                activity.mediaPlayer = mediaPlayer

                val durationTextView = activity.findViewById<TextView>(R.id.endTime)
                val timerTextView = activity.findViewById<TextView>(R.id.curTime)
                // The first timerPulse call runs only when both time labels are found.
                timerTextView?.let {
                    durationTextView?.let { activity.timerPulse(timerTextView, durationTextView, seekBar) }
                }
            }
        }

        Log.w("CameraAR-fva", "videoView OnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) complete (videoView.layoutParams: ${videoView.layoutParams.width}x${videoView.layoutParams.height})")
    }
}
