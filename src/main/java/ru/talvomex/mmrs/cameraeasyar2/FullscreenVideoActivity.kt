/*
 * Shows one video fullscreen, scaled to fit the screen with bars on two sides. onCreate reads the
 * path, aspect and start position from the intent and calls startPlayback, which subclasses may
 * override. onConfigurationChanged resizes the video view to keep the video's ratio. timerPulse
 * runs frame by frame to update the seek bar, time labels and play toggle, and to fade the
 * controls out after hideDelay of inactivity. The paused flag is shared: onPause and releasePlayer
 * set it to stop that loop, and resumePlayback clears it and starts the loop again.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import app.activation.AppConstants
import app.camera.FullscreenTouchListener
import app.camera.PlaybackFrameCallback
import app.camera.VideoPreparedListener
import app.listeners.UiActionRunnable

import kotlin.math.max

import ru.talvomex.mmrs.formatDuration

open class FullscreenVideoActivity : AppCompatActivity() {
	var mediaPlayer: MediaPlayer? = null
	var videoWidth = 0
	var videoHeight = 0
	var userSeeking = false
	var paused = false
	val hideDelay = 3000L
	/**
	 * Starts equal to hideDelay so the first pulse cannot count as crossing the hide threshold;
	 * after that, timerPulse stores the milliseconds since lastActivityTime here.
	 */
	var idleElapsed = hideDelay
	var lastActivityTime = System.currentTimeMillis()
	/**
	 * Set true to make the next pulse reset lastActivityTime and show the controls again.
	 */
	var restartTimer = false
	var videoAspect = floatArrayOf(1f, 1f)
	var videoPath: String = ""
	var startPosition: Long = 0
	var toggleChanged = false
	var playToggle: ToggleButton? = null

	@SuppressLint("ClickableViewAccessibility")
	override fun onCreate(
		savedInstanceState: Bundle?
	) {
		super.onCreate(savedInstanceState)
		// Убираем заголовок
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		// Устанавливаем полноэкранный режим
		window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		)
		setContentView(getLayoutResId())

		// A missing aspect falls back to 1:1 and a missing start position to 0; a missing path
		// leaves videoPath empty.
		videoAspect = intent.getFloatArrayExtra(AppConstants.EXTRA_VIDEO_ASPECT) ?: floatArrayOf(1f, 1f)
		startPosition = intent.getLongExtra(AppConstants.EXTRA_START_POSITION, 0)

		intent.getStringExtra(AppConstants.EXTRA_VIDEO_PATH)?.apply {
			videoPath = this
		}
		startPlayback(videoPath, startPosition)
	}

	open fun startPlayback(videoPath: String, startPosition:Long) {
		findViewById<FullscreenVideoView?>(R.id.video_view)?.run {
			setVideoURI(Uri.parse(videoPath))
			requestFocus(0)
			this@FullscreenVideoActivity.findViewById<View?>(R.id.fullscreen_content)?.let {
				setOnPreparedListener(
					VideoPreparedListener(
						it,
						this@FullscreenVideoActivity,
						this,
						startPosition
					)
				)
				this.setOnTouchListener(FullscreenTouchListener(this@FullscreenVideoActivity))
			}
		}
	}

	open fun releasePlayer() {
		mediaPlayer?.release()
		mediaPlayer = null
		// Setting paused makes the next timerPulse return before scheduling another frame.
		paused = true
		userSeeking = false
	}

	open fun getLayoutResId(): Int = R.layout.fullscreen_video

	open fun resumePlayback() {
		// On the first resume, paused is still false, so the frame loop is only restarted here
		// after onPause. If any of the three views is missing, the method returns before reloading
		// the video.
		if (paused) {
			paused = false
			val curTime = findViewById<TextView?>(R.id.curTime) ?: return
			val seekBar = findViewById<SeekBar?>(R.id.seekBar) ?: return
			val endTime = findViewById<TextView?>(R.id.endTime) ?: return
			timerPulse(
				curTime,
				endTime,
				seekBar
			)
		}

		// The path is read again from the intent, not from videoPath, and the video restarts from
		// that URI.
		val path = intent.getStringExtra(AppConstants.EXTRA_VIDEO_PATH) ?: return
		findViewById<FullscreenVideoView>(R.id.video_view).run {
			setVideoURI(Uri.parse(path))
			start()
		}
	}

	override fun onConfigurationChanged(
		newConfig: Configuration
	) {
		super.onConfigurationChanged(newConfig)
		Log.w("CameraAR-fva", "activity onConfigurationChanged($videoWidth" + "x" + "$videoHeight)")
		var width1: Float
		var height1: Float
		var width2 = videoWidth.toFloat()
		var height2 = videoHeight.toFloat()
		val contentView = findViewById<View?>(R.id.fullscreen_content) ?: return
		width1 = contentView.width.toFloat()
		height1 = contentView.height.toFloat()

		// Orientation 2 is landscape and 1 is portrait. If the content view still has its
		// pre-rotation shape, its sides are swapped; for example, 1080x1920 with orientation 2
		// becomes 1920x1080.
		if ((height1 > width1 && newConfig.orientation == 2) || (height1 < width1 && newConfig.orientation == 1)) {
			val temp = width1
			width1 = height1
			height1 = temp
		}
		// Missing or implausible video sizes are rebuilt from videoAspect. A zero width, or a
		// height more than 8 times the width, becomes height times aspect. A zero height becomes
		// width divided by aspect. With both zero, the longer side becomes 1024, so aspect 16:9
		// gives 1024x576.
		val ww = (height2 / max(width2, 1f))
		if (width2 <= 0 && height2 > 0) {
			width2 = height2 * (videoAspect[0] / videoAspect[1])
		}
		else if (ww > 8f && height2 > 0) {
			width2 = height2 * (videoAspect[0] / videoAspect[1])
		} else if (width2 > 0 && height2 <= 0) {
			height2 = width2 / (videoAspect[0] / videoAspect[1])
		} else if (width2 <= 0 && height2 <= 0) {
			if (videoAspect[0] > videoAspect[1]) {
				width2 = 1024f
				height2 = 1024f / (videoAspect[0] / videoAspect[1])
			} else {
				width2 = 1024f * (videoAspect[0] / videoAspect[1])
				height2 = 1024f
			}
		}

		videoWidth = width2.toInt()
		videoHeight = height2.toInt()
		val resizedRatio = width2 / height2
		val réalRatio = width1 / height1

		val videoView = findViewById<View?>(R.id.video_view) ?: return
		// A video wider than the screen fills the width and gets height width1/resizedRatio; for
		// example, 1024x576 on a 1080-wide portrait screen gives 1080/1.78, about 607. Otherwise
		// it fills the height and gets width height1*resizedRatio.
		when {
			resizedRatio > réalRatio -> {
				videoView.setScaleY(1f)
				videoView.setScaleX(1f)
				videoView.layoutParams =
					FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(width1 / resizedRatio).toInt(),
						Gravity.CENTER)
			}
			else -> {
				videoView.setScaleX(1f)
				videoView.setScaleY(1f)
				videoView.setLayoutParams(FrameLayout.LayoutParams((height1 * resizedRatio).toInt(),
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
			}
		}

		Log.w("CameraAR-fva", "activity onConfigurationChanged($videoWidth" + "x" + "$videoHeight) complete (videoView.layoutParams: ${videoView.layoutParams.width}x${videoView.layoutParams.height})")
	}

	override fun onDestroy() {
		super.onDestroy()

		releasePlayer()
	}

	override fun onPause() {
		super.onPause()

		paused = true
	}

	override fun onResume() {
		super.onResume()

		resumePlayback()
	}

	fun timerPulse(
		curTime: TextView,
		endTime: TextView,
		seekBar: SeekBar
	) {
		if (paused) {
			return
		}
		// Reading position or duration throws when the player is not in a usable state; the pulse
		// then stops without scheduling another frame.
		val player = mediaPlayer ?: return
		val current: Int
		val duration: Int
		try {
			current = player.currentPosition
			duration = player.duration
		} catch (ie: IllegalStateException) {
			Log.w("CameraAR-fva",
				"timerPulse () " + ie.localizedMessage
			)
			return
		} catch (e: Exception) {
			Log.w("CameraAR-fva",
				"timerPulse () " + e.localizedMessage
			)
			return
		}

		playToggle
		.run {
			// Keeps the toggle matching the player, raising toggleChanged before each programmatic
			// change to it.
			if (!player.isPlaying && this?.isChecked == true) {
				toggleChanged = true
				playToggle?.isChecked = false
			} else if (player.isPlaying && this?.isChecked == false) {
				this@FullscreenVideoActivity.toggleChanged = true
				playToggle?.isChecked = true
			}
		}

		// Progress is a percentage: for example, 30000 of 120000 ms gives 25. It is left alone
		// while the user drags the bar.
		if (!userSeeking) {
			seekBar.progress = (current * 100f / duration).toInt()
		}
		curTime
		.run {
			val f1 = current.formatDuration(
				true,
				true
				)
			if (text != f1) {
				text = f1
			}
		}

		endTime
		.run {
			val f = duration.formatDuration(
				true,
				true
				)
			if (text != f) {
				text = f
			}
		}

		// lastProbed holds the idle time from the previous pulse, so the fade-out runs only on the
		// pulse that crosses hideDelay (for example 2990 then 3010 ms), not on every later pulse.
		val lastProbed = idleElapsed
		val now = System.currentTimeMillis()
		if (this@FullscreenVideoActivity.restartTimer) {
			this@FullscreenVideoActivity.restartTimer = false
			lastActivityTime = now
		}
		idleElapsed = now - lastActivityTime
		when {
			lastProbed < hideDelay && idleElapsed >= hideDelay -> {
				val controls = findViewById<ViewGroup?>(R.id.fullscreen_content_controls)
				if (controls != null && controls.visibility == View.VISIBLE) {
					controls.clearAnimation()
					controls.animate().run {
						setDuration(300)
						alpha(0f)
						withEndAction(
							UiActionRunnable(
								1,
								controls)
						)
					}
				}
			}
			// Zero is what a restartTimer request produces; hidden controls then fade back in over
			// 300 ms.
			idleElapsed == 0L -> {
				val controls = findViewById<ViewGroup?>(R.id.fullscreen_content_controls)
				if (controls != null && controls.visibility != View.VISIBLE) {
					lastActivityTime = System.currentTimeMillis()
					controls.clearAnimation()
					controls.visibility = View.VISIBLE
					controls.animate().run {
						setDuration(300)
						alpha(1f)
					}
				}
			}
		}
		// Posts a PlaybackFrameCallback with the same three views for the next display frame. The
		// early returns above skip this step and so end the chain.
		Choreographer
		.getInstance()
		.postFrameCallback(
			PlaybackFrameCallback(
				this@FullscreenVideoActivity,
				curTime,
				endTime,
				seekBar
			)
		)
	}
}
