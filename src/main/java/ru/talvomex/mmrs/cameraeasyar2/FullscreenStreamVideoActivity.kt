/*
 * Plays the fullscreen video through ExoPlayer instead of the base VideoView. startPlayback builds
 * and starts the player, onPause and onResume keep its play state across pauses, and releasePlayer
 * frees it when the base onDestroy calls it.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FullscreenStreamVideoActivity : FullscreenVideoActivity() {
	var player: ExoPlayer? = null
	private var playOnResume = false

	override fun onPause() {
		super.onPause()
		// Remembers whether playback was wanted, so onResume restarts only a player that was
		// playing before the pause.
		playOnResume = player?.playWhenReady == true
		player?.pause()
	}

	override fun onResume() {
		super.onResume()
		if (playOnResume) player?.play()
		playOnResume = false
	}

	override fun getLayoutResId(): Int = R.layout.fullscreen_stream_video
	/**
	 * A no-op, so the base onResume neither reloads the VideoView nor starts the frame timer for
	 * this player.
	 */
	override fun resumePlayback() = Unit
	override fun startPlayback(videoPath: String, startPosition: Long) {
		// Without a PlayerView in the layout, nothing is built and player stays null.
		val playerView = findViewById<PlayerView?>(R.id.video_view) ?: return
		player = ExoPlayer.Builder(this).build()
		playerView.setPlayer(player)
		val mediaItem = MediaItem.fromUri(videoPath)
		player?.run {
			setMediaItem(mediaItem, startPosition)
			prepare()
			play()
		}

		// Прячем элементы управления через 3 секунды после старта
		lifecycleScope.launch {
			delay(3000)
			playerView.hideController()
		}
	}

	override fun releasePlayer() {
		player?.release()
		player = null
		paused = true
		userSeeking = false
	}
}
