/*
 * Couples a playback control overlay to a TextureView that shows video from a MediaPlayer.
 * attachVideo installs a surface listener that creates the player once the texture exists, then
 * wires the overlay's play/pause and seek callbacks to that player. updateProgress copies position
 * and duration into the overlay's progress, time labels and paused flag. It also runs an idle
 * timer that hides the overlay after three seconds and shows it after a play/pause or seek, then
 * schedules a FrameUpdater for the next frame. drawBackground paints either a plain rounded
 * rectangle or a blurred, tinted crop of the video frame bitmap lying under the overlay.
 */
package ru.talvomex.mmrs.view

import app.view.anim.BitmapUpdateCoroutine
import app.view.anim.FrameUpdater
import app.view.anim.PlaybackControlView
import app.view.anim.TouchToggleListener
import app.view.anim.VideoCompletionListener
import controls.VideoErrorListener
import controls.VideoInfoListener
import app.view.anim.VideoPreparedListener

import blur.BlurEngine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.TextureView
import android.widget.Toast

import java.io.File
import java.lang.ref.WeakReference

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import ru.talvomex.mmrs.formatDuration

/**
 * Extends PlaybackControlView, whose paused, sliderIsDown, progress, text, blurEnabled,
 * backgroundPaint and color members are read and written here.
 */
class VideoPlayerControllerViewPlusMediaPLayer @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null
) : PlaybackControlView (context, attrs) {
    /**
     * Created on the first blurred draw and kept for later draws.
     */
    var blurRenderer: BlurEngine? = null
    /**
     * Once true, drawBackground no longer passes the frame bitmap to the blur engine; nothing in
     * this class sets it back to false.
     */
    var blurApplied = false
    /**
     * Weak, so this view does not keep the TextureView alive; size callbacks and the blur crop
     * mapping are skipped once it is gone.
     */
    var vvr: WeakReference<TextureView>? = null
    var videoWidth: Int? = null
    var videoHeight: Int? = null

    /**
     * Null until a surface becomes available, or when creation fails; play/pause, seek and
     * updateProgress then return early.
     */
    var mediaPlayer: MediaPlayer? = null
    var surfaceTexture: SurfaceTexture? = null
    var videoFile: File? = null
    /**
     * When set, it is used as the player's source in preference to videoFile.
     */
    var videoUrl: Uri? = null
    var textureListener: TextureView.SurfaceTextureListener? = null
    /**
     * Called with the TextureView and the new surface size whenever the texture is resized.
     */
    var onVideoSizeListener: ((TextureView, Int, Int) -> Unit)? = null
    /**
     * Checked first by updateProgress; cleared when a new player is created.
     */
    var stopped: Boolean = false
    /**
     * Runs the BitmapUpdateCoroutine; cancelled and replaced each time a surface becomes
     * available, so only one runs at a time.
     */
    var playbackJob: Job? = null
    /**
     * Set by play/pause and seek; updateProgress consumes it to restart the idle timer, which
     * makes the overlay visible again.
     */
    var seekPending = false
    /**
     * Last player position in ms seen by updateProgress, used to keep the slider from moving
     * backwards after the first 100 ms.
     */
    var lastPosition = 0
    /**
     * Idle time after which the overlay is hidden.
     */
    val maxLiveTime: Long = 3 * 1000 // ms
    /**
     * Starting at the limit means the first tick cannot count as crossing it, so the overlay stays
     * visible until an interaction restarts the timer and three more seconds pass.
     */
    var elapsedTime: Long = maxLiveTime
    var startTime: Long = System.currentTimeMillis()
    var hidden = false
    /**
     * Reused on every draw: backRect and viewRect hold global visible rectangles, and sourceRect
     * holds the matching area of the frame bitmap.
     */
    val backRect = Rect()
    val sourceRect = Rect()
    val viewRect = Rect()
    val backRectF = RectF()
    /**
     * Offscreen target where the rounded, blurred and tinted background is composed; recreated
     * when the view size changes.
     */
    var backCanvas: Canvas? = null
    var backBitmap: Bitmap? = null
    var durationText = ""
    var lastFrameTime: Long = -1

    /**
     * A non-null videoPath takes precedence over videoFile as the media source.
     */
    fun attachVideo(view: TextureView, videoFile: File?, videoPath: String?) {
        vvr = WeakReference(view)
        this.videoFile = videoFile
        if (videoPath != null) this.videoUrl = Uri.parse(videoPath)
        textureListener = object : TextureView.SurfaceTextureListener {
            // Surface wrapping the texture, kept so it can be released when the texture is
            // destroyed.
            var videoSurface: Surface? = null
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                this@VideoPlayerControllerViewPlusMediaPLayer.surfaceTexture = surface

                if (TAG_LOG_LEVEL <= 10) Log.w(TAG, "onSurfaceTextureAvailable(w: $width, h: $height, s: $surface)")
                if (context == null) return

                // MediaPlayer.create returns an already prepared player, or null if it cannot be
                // created.
                mediaPlayer = MediaPlayer.create(
                    context,
                    videoUrl ?: Uri.fromFile(this@VideoPlayerControllerViewPlusMediaPLayer.videoFile))
                if (mediaPlayer == null) {
                    Toast.makeText(context, "Can't play video", Toast.LENGTH_LONG).show()
                    return
                }
                videoSurface = Surface(surface)
                mediaPlayer!!.setSurface(videoSurface)
                mediaPlayer!!.setOnPreparedListener(VideoPreparedListener(this@VideoPlayerControllerViewPlusMediaPLayer))
                mediaPlayer!!.setOnCompletionListener(VideoCompletionListener(this@VideoPlayerControllerViewPlusMediaPLayer, mediaPlayer!!))
                mediaPlayer!!.setOnErrorListener(VideoErrorListener())
                mediaPlayer!!.setOnInfoListener(VideoInfoListener())

                stopped = false

                // First progress tick, which also posts the first FrameUpdater.
                updateProgress()

                // Cancel any coroutine left from an earlier surface before starting a new one on
                // the main thread.
                playbackJob?.cancel()
                playbackJob = MainScope().launch(Dispatchers.Main) {
                    BitmapUpdateCoroutine(this@VideoPlayerControllerViewPlusMediaPLayer)(this)
                }
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                surface.also { this@VideoPlayerControllerViewPlusMediaPLayer.surfaceTexture = it }
                vvr?.get()?.let { onVideoSizeListener?.invoke(it, width, height) }
                if (TAG_LOG_LEVEL <= 10) Log.w(TAG, "onSurfaceTextureSizeChanged(w: $width, h: $height, s: $surface)")
            }
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // Returning true below lets the TextureView release the SurfaceTexture itself, so
                // the reference is dropped here.
                surfaceTexture = null;
                videoSurface?.release()
                videoSurface = null
                if (mediaPlayer == null) return true
                // stop can throw when the player's state does not allow it; the release in finally
                // runs either way.
                try {
                    mediaPlayer?.stop()
                } catch (ex: Exception) {
                    if (TAG_LOG_LEVEL <= 40) Log.e(TAG, "onSurfaceTextureDestroyed() mediaPlayer stop ar release error $ex");
                } finally {
                    mediaPlayer?.release()
                }
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                if (TAG_LOG_LEVEL <= 10) Log.w(
                    TAG,
                    "onSurfaceTextureUpdated(time: ${surface.timestamp})"
                )
            }
        }
        view.surfaceTextureListener = textureListener!!
        // An already existing texture gets no available callback, so it is invoked directly with
        // zero sizes; a null texture returns from attachVideo before the touch and button handlers
        // are installed.
        if (view.isAvailable && mediaPlayer == null) {
            textureListener!!.onSurfaceTextureAvailable(view.surfaceTexture ?: return, 0, 0)
        }
        view.setOnTouchListener(TouchToggleListener(this))

        // The returned flag goes back to PlaybackControlView: inverted on success, or as received
        // when there is no player or a call throws.
        setOnClickPlayPause { v, play ->
            var play = play

            if (mediaPlayer == null) return@setOnClickPlayPause play
            try {
                if (play) {
                    // check end position of video
                    if (mediaPlayer!!.currentPosition > mediaPlayer!!.duration - 100L) {
                        // Near the end the video restarts from 0, e.g. position 59950 of 60000
                        // exceeds 59900. The long overload with SEEK_CLOSEST exists only from API
                        // 26, so older devices use the int seek.
                        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
                            mediaPlayer!!.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
                        } else {
                            mediaPlayer!!.seekTo(0)
                        }
                    }
                    mediaPlayer!!.start()
                } else {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.pause()
                    }
                }
                play = !play
            } catch (ex: Exception) {
                if (TAG_LOG_LEVEL <= 30) Log.w(TAG, "playButton.setOnClickPlayPause error: $ex")
            } finally {
                // Runs even on failure, so every press restarts the idle timer.
                seekPending = true
            }
            return@setOnClickPlayPause play
        }

        setOnSeek {v, _progress ->
                if (mediaPlayer == null) return@setOnSeek

                // Maps the 0..1 progress to milliseconds, e.g. 0.25 of a 120000 ms video seeks to
                // 30000 ms.
                try {
                    val duration = mediaPlayer!!.duration
                    val seekPosition = progress.toDouble() * duration
                    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
                        mediaPlayer!!.seekTo(seekPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
                    } else {
                        mediaPlayer!!.seekTo(seekPosition.toInt())
                    }
                    seekPending = true
                } catch (ex: Exception) {
                    if (TAG_LOG_LEVEL <= 30) Log.w(TAG, "seekBar.onProgressChanged error: $ex");
                }
            }
    }

    /**
     * Returning early on stopped, on a missing player or on a failing read also skips posting the
     * next FrameUpdater.
     */
    fun updateProgress() {

        if (stopped) return
        if (mediaPlayer == null) return

        var position: Int
        var duration: Int
        try {
            position = mediaPlayer!!.currentPosition
            duration = mediaPlayer!!.duration
        } catch (ex: Exception) {
            Log.w(TAG, "tick () ${ex.localizedMessage}")
            return
        }

        // Keeps the overlay's paused flag in step with the player, whatever changed the player's
        // state.
        if (!mediaPlayer!!.isPlaying && !paused) {
            paused = true
        } else if (mediaPlayer!!.isPlaying && paused) {
            paused = false
        }

        if (!sliderIsDown) {
            // After the first 100 ms the slider only moves forward. With lastPosition 5000, a read
            // of 4980 leaves it unchanged; 30000 of 120000 gives 0.25, clamped to 0..1.
            if (lastPosition < 100 || lastPosition < position) {
                val _progress = position.toFloat() / duration
                progress = min(max(_progress, 0f), 1f)
            }
            if (lastPosition != position) {
                Log.w(TAG, "pulse $position <- $lastPosition (duration: $duration)")
                lastPosition = position
            }
        }

        // Recorded even while the slider is held, so the forward-only check compares against the
        // latest read.
        lastPosition = position

        // The labels are reassigned only when the formatted value changes.
        val text1 = text
        val text2 = position.formatDuration(false, false)
        if (text1 != text2) {
            text = text2
        }

        val duration2 = duration.formatDuration(false, false)
        if (durationText != duration2) {
            durationText = duration2
        }

        val previousElapsedTime = elapsedTime;
        val now =  System.currentTimeMillis()
        // A pending interaction restarts the timer, making elapsedTime 0 on this tick.
        if (seekPending) {
            seekPending = false
            startTime = now
        }

        elapsedTime = now - startTime;

        // hide once the idle time passes the limit, show again right after an interaction
        if (previousElapsedTime + 1 <= maxLiveTime
            && maxLiveTime <= elapsedTime) {
            // Fires only on the tick that crosses the limit. With previous 2990 and now 3006 the
            // overlay hides; later ticks with previous 3006 do not repeat it.
            hidden = true
            visibility = INVISIBLE
        } else if (elapsedTime == 0L) {
            // Only a tick that has just restarted the timer sees 0 here, so an interaction shows
            // the overlay again.
            hidden = false
            visibility = VISIBLE
        }


        // Each successful tick schedules a FrameUpdater for this view on the next frame and
        // requests a redraw.
        Choreographer.getInstance().postFrameCallback(FrameUpdater(this))
        invalidate()
    }



    /**
     * In the blur case nothing is drawn until backgroundBitmap is set; the result is composed in
     * backBitmap and then copied to the canvas.
     */
    override fun drawBackground(canvas: Canvas?) {
        if (!blurEnabled) {
            val w = width;
            val h = height;
            // rx equals min(width, height) and r is half the smaller of rx and a fifth of the
            // leftover width. For 1000 by 200: rx 200, rx2 160, r 80, before cornerRadiusFactor is
            // applied. When width is not larger than height, r is 0 and the corners are square.
            val rx: Float = 2 * (min(w.toFloat(), h.toFloat()) / 2f);
            val rx2: Float = (w - rx) * 0.2f
            var r = min(rx, rx2) * 0.5f

            backgroundPaint.setColor(backColor)
            canvas?.drawRoundRect(
                    RectF(0f, 0f, width.toFloat(), height.toFloat()),
                    r * cornerRadiusFactor,
                    r * cornerRadiusFactor,
                    backgroundPaint)

        } else {
            val w = width;
            val h = height;
            val rx: Float = 2 * (min(w.toFloat(), h.toFloat()) / 2f);
            val rx2: Float = (w - rx) * 0.2f
            var r = min(rx, rx2) * 0.5f

            backRectF.left = 0f
            backRectF.top = 0f
            backRectF.right = width.toFloat()
            backRectF.bottom = height.toFloat()

            // Screen rectangle of the visible part of this view, clipped by its parents, so it can
            // be smaller than backRectF.
            this.getGlobalVisibleRect(backRect)
            var backBitmap2 = backgroundBitmap
            if (backBitmap2 != null) {

                // map this view's visible area into the video frame's bitmap coordinates
                vvr?.get()?.let { view ->
                    view.getGlobalVisibleRect(viewRect)
                    // Take a TextureView at global (0,100), sized 1080 by 1920, with a 540 by 960
                    // frame, and this view at (0,1700)-(1080,1900). The relative rect is
                    // (0,1600)-(1080,1800); at scale 0.5 the source is (0,800)-(540,900). Without
                    // the TextureView, sourceRect keeps its previous values.
                    backRect.left -= viewRect.left;
                    backRect.top -= viewRect.top;
                    backRect.right -= viewRect.left;
                    backRect.bottom -= viewRect.top;
                    val scaleX = backBitmap2.width.toFloat() / viewRect.width()
                    val scaleY = backBitmap2.height.toFloat() / viewRect.height()
                    sourceRect.left = (backRect.left * scaleX).toInt()
                    sourceRect.top = (backRect.top * scaleY).toInt()
                    sourceRect.right = (backRect.right * scaleX).toInt()
                    sourceRect.bottom = (backRect.bottom * scaleY).toInt()
                }

                var cp = backCanvas
                val _backBitmap = backBitmap
                // Recreated only when the view size changes, so the same bitmap and canvas are
                // reused from frame to frame.
                if (_backBitmap == null ||
                        _backBitmap.width != backRectF.width().toInt() ||
                        _backBitmap.height != backRectF.height().toInt()) {

                    backBitmap = Bitmap.createBitmap(
                        backRectF.width().toInt(),
                        backRectF.height().toInt(),
                        Bitmap.Config.ARGB_8888)

                    backCanvas = Canvas(backBitmap!!)
                    cp = backCanvas
                }

                // applyBlur gets the frame bitmap with radius 25 only on the first pass; its
                // return value is not used here.
                if (!blurApplied) {
                    blurApplied = true

                    var _blurRenderer = blurRenderer
                    if (_blurRenderer == null) {
                        _blurRenderer = BlurEngine(context)
                        blurRenderer = _blurRenderer
                    }

                    _blurRenderer?.applyBlur(backBitmap2, 25f)
                }

                if (cp != null) {

                    // SRC writes the rounded shape in the paint's current color over what the last
                    // frame left. SRC_IN then keeps the frame crop only where that shape has
                    // alpha, so the corners stay transparent, and the tint is laid on top with
                    // SRC_OVER.
                    backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
                    cp.drawRoundRect(
                        backRectF,
                        r * cornerRadiusFactor,
                        r * cornerRadiusFactor,
                        backgroundPaint)

                    backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                    cp.drawBitmap(
                        backBitmap2,
                        sourceRect,
                        backRectF,
                        backgroundPaint);
                    backgroundPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
                    backgroundPaint.color = backTintColor
                    cp.drawRoundRect(
                        backRectF,
                        r * cornerRadiusFactor,
                        r * cornerRadiusFactor,
                        backgroundPaint)
                    // Restores backColor so the next frame's SRC shape is drawn in it.
                    backgroundPaint.setColor(backColor);
                }

                // Drawn with the paint left in SRC_OVER, scaled from the whole bitmap into
                // backRectF.
                if (backBitmap != null) {
                    canvas?.drawBitmap(backBitmap!!,
                        null,
                        backRectF,
                        backgroundPaint);
                }
            }
        }
    }

    companion object {
        private const val TAG = "CameraAR-vpcvpmp"

        /**
         * Threshold for the guarded log calls: those gated by <= 10, 30 or 40 run only when this
         * value is at or below that number, so at 0 all of them run.
         */
        @JvmField
        val TAG_LOG_LEVEL = 0
    }
}
