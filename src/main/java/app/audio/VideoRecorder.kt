/*
 * Records the rendered AR view into an mp4 from inside the GL render loop. onPostRender reads the
 * control flags under the view's lock and then prepares the encoder, muxer and audio recorder
 * once, encodes one frame per render, or finishes. Each frame goes through toNv12 into the H.264
 * encoder, and drainEncoder passes the output to writeVideoSample. That writer holds samples back
 * until the muxer can start, which waits on the audio track or a timeout. The muxer wrapper is the
 * lock shared with the audio side, and the track observer passes it the video track index.
 */
package app.audio

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.garretix.sdk.GLView
import cn.garretix.sdk.IGarreTixController
import java.nio.ByteBuffer
import ru.talvomex.mmrs.postValue

/**
 * The AR camera's GL view that also records what it draws. The camera screen sets
 * predefinedOutputFile and, under this object's lock, needPreparing/recording/justFinished; on the
 * GL thread each rendered frame is read back (GLView.recordBitmap), encoded as H.264 and written
 * with the microphone's AAC track (AudioRecorder) into an mp4. When recording is turned off with
 * justFinished set, the file is finished and onStopComplete runs on the main thread.
 * VIDEO_RECORDER_TICK carries the recorded time in microseconds.
 */
class VideoRecorder(context: Context, controller: IGarreTixController?) : GLView(context, controller) {

    /**
     * debug turns on the start log; tag labels every log line from this class.
     */
    companion object {
        @JvmStatic
        var debug: Boolean = false
        @JvmStatic
        var tag: String = "CameraAR-rec"

        /**
         * FRAME_RATE and BIT_RATE describe the encoder format, 6 Mbit/s at 30 fps; TIMEOUT_US
         * makes each buffer wait at most 1 ms.
         */
        private const val FRAME_RATE = 30
        private const val BIT_RATE = 6000000
        private const val TIMEOUT_US = 1000L
        /** How long the video waits for the audio track before the muxer starts without it. */
        private const val AUDIO_TRACK_WAIT_NS = 1000000000L
    }

    /**
     * These flags are written from another thread, so they are volatile, and onPostRender reads
     * them together under the lock.
     */
    @Volatile
    var recording = false
    @Volatile
    var justFinished = false
    @Volatile
    var needPreparing = false
    @Volatile
    var predefinedOutputFile: String? = null
    /**
     * Cleared once it has been posted, so each finished recording calls it at most once.
     */
    var onStopComplete: (() -> Unit)? = null

    private var muxerWrapper: MuxerWrapper? = null
    private var trackObserver: MuxerTrackObserver? = null
    private var audioRecorder: AudioRecorder? = null
    private var videoCodec: MediaCodec? = null
    /**
     * Stays -1 until the encoder reports its output format, and no sample can be muxed before
     * then.
     */
    private var videoTrack = -1
    private var muxerStarted = false
    private var videoTrackAddedAt = 0L
    private var startNanos = 0L
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Frame buffers kept between frames and reallocated only when the frame size changes.
     */
    private var yuv: ByteArray? = null
    private var pixels: IntArray? = null
    /**
     * Copies of encoded samples made before the muxer started, kept in encoding order.
     */
    private val pending = ArrayList<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

    override fun onPostRender() {
        val prepare: Boolean
        val record: Boolean
        val finish: Boolean
        synchronized(this) {
            // needPreparing is cleared in the same locked step, so one request prepares once even
            // though this runs every frame.
            prepare = needPreparing && recording
            record = recording
            finish = !recording && justFinished
            if (prepare) needPreparing = false
        }
        try {
            if (prepare) prepareRecording()
            // Frames are encoded only after prepareRecording has created the codec, so a
            // preparation that returned early makes recording skip every frame.
            if (record && videoCodec != null) {
                encodeFrame(getLastRecordedBitmap(), false)
            }
            if (finish) {
                synchronized(this) { justFinished = false }
                finishRecording()
            }
        } catch (e: Exception) {
            Log.e(VideoRecorder.tag, "VideoRecorder error $e")
        }
    }

    private fun prepareRecording() {
        val path = predefinedOutputFile ?: return
        // The encoder wants even sizes; multiples of 16 suit every H.264 encoder.
        frameWidth = (GLView.Width / 16) * 16
        frameHeight = (GLView.Height / 16) * 16
        // A view narrower or lower than 16 pixels rounds to 0 here, and nothing is prepared. For
        // example, 1080×2340 becomes 1072×2336.
        if (frameWidth <= 0 || frameHeight <= 0) return

        setupRecordingArea(0, 0, frameWidth, frameHeight)
        enableRecording(true)

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, frameWidth, frameHeight)
        // The semi-planar YUV 4:2:0 layout matches what toNv12 builds: a full Y plane, then
        // interleaved U and V at quarter resolution.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        videoCodec = codec

        val wrapper = MuxerWrapper()
        wrapper.muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        wrapper.muxerState = 0
        muxerWrapper = wrapper
        // -1 until the video track is added: the audio side waits for it before adding its own.
        val observer = MuxerTrackObserver()
        observer.trackIndex = -1
        trackObserver = observer
        // Everything per recording is reset here, so a second recording starts clean after
        // finishRecording.
        videoTrack = -1
        muxerStarted = false
        pending.clear()
        // The base for presentation times: a frame queued 0.5 s later is stamped 500000 µs.
        startNanos = System.nanoTime()

        val audio = AudioRecorder(wrapper, observer)
        audioRecorder = audio
        audio.start()
        if (debug) Log.w(VideoRecorder.tag, "VideoRecorder started ${frameWidth}x$frameHeight -> $path")
    }

    private fun encodeFrame(bitmap: Bitmap?, endOfStream: Boolean) {
        val codec = videoCodec ?: return
        // When no input buffer frees up within 1 ms the frame is dropped, but output is still
        // drained below.
        val inputIndex = codec.dequeueInputBuffer(TIMEOUT_US)
        if (inputIndex >= 0) {
            val presentationUs = (System.nanoTime() - startNanos) / 1000
            val input = codec.getInputBuffer(inputIndex)
            var size = 0
            // The end-of-stream call, or a missing or recycled bitmap, queues an empty buffer that
            // still carries a timestamp.
            if (!endOfStream && bitmap != null && !bitmap.isRecycled && input != null) {
                val data = toNv12(bitmap)
                input.clear()
                // For 1072×2336 the frame is 1072 × 2336 × 3/2 = 3,756,288 bytes, cut to whatever
                // room the input buffer has.
                size = minOf(data.size, input.remaining())
                input.put(data, 0, size)
            }
            codec.queueInputBuffer(inputIndex, 0, size, presentationUs,
                if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
            "VIDEO_RECORDER_TICK".postValue(presentationUs)
        }
        drainEncoder(endOfStream)
    }

    /**
     * GLView reads RGBA bytes bottom-up into ARGB ints, so a pixel's red is in the low byte and the
     * rows come bottom first; both are undone here.
     */
    private fun toNv12(bitmap: Bitmap): ByteArray {
        val w = frameWidth
        val h = frameHeight
        val px = pixels?.takeIf { it.size == w * h } ?: IntArray(w * h).also { pixels = it }
        // If the bitmap is smaller than the frame, the rest of px keeps what an earlier frame left
        // there.
        bitmap.getPixels(px, 0, w, 0, 0, minOf(w, bitmap.width), minOf(h, bitmap.height))
        val out = yuv?.takeIf { it.size == w * h * 3 / 2 } ?: ByteArray(w * h * 3 / 2).also { yuv = it }
        // The U/V pairs are written right after the w × h luma bytes.
        var uv = w * h
        for (j in 0 until h) {
            // Output row j reads source row h-1-j, which turns the bottom-up read-back upright.
            val row = (h - 1 - j) * w
            for (i in 0 until w) {
                val p = px[row + i]
                val r = p and 0xff
                val g = (p shr 8) and 0xff
                val b = (p shr 16) and 0xff
                // Integer BT.601 studio-range luma: white (255,255,255) gives (220 × 255 + 128) >>
                // 8 = 219, plus 16 = 235.
                out[j * w + i] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                // Each 2×2 block gets one U and one V, taken from its top-left pixel only.
                if (j % 2 == 0 && i % 2 == 0) {
                    out[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
        return out
    }

    private fun drainEncoder(endOfStream: Boolean) {
        val codec = videoCodec ?: return
        val wrapper = muxerWrapper ?: return
        val info = MediaCodec.BufferInfo()
        var waitLoops = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // In normal frames the first empty poll ends the drain; at end of stream
                    // polling goes on for about a hundred more waits of 1 ms, to let the
                    // end-of-stream buffer arrive.
                    if (!endOfStream || waitLoops++ > 100) break
                }
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> synchronized(wrapper) {
                    // Adding the track under the wrapper's lock and publishing its index lets the
                    // audio side see it; the time recorded here starts the one-second wait for
                    // audio.
                    videoTrack = wrapper.addTrack(codec.outputFormat)
                    trackObserver?.trackIndex = videoTrack
                    videoTrackAddedAt = System.nanoTime()
                }
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)
                    // Codec-config buffers are skipped because that data already comes with the
                    // format given to addTrack.
                    if (buffer != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        writeVideoSample(wrapper, buffer, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
                else -> break
            }
        }
    }

    /** Samples that come before the muxer starts are kept and written once it has. */
    private fun writeVideoSample(wrapper: MuxerWrapper, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        synchronized(wrapper) {
            // The muxer starts once the video track exists and either audio has added its track or
            // a second has passed since the video track was added. Held samples are written first,
            // in order, so output stays in time order.
            if (!muxerStarted && videoTrack >= 0) {
                val audioReady = audioRecorder?.audioTrackIndex != null
                if (audioReady || System.nanoTime() - videoTrackAddedAt > AUDIO_TRACK_WAIT_NS) {
                    wrapper.start()
                    muxerStarted = true
                    pending.forEach { (b, i) -> wrapper.writeSampleData(videoTrack, b, i) }
                    pending.clear()
                }
            }
            if (muxerStarted) {
                wrapper.writeSampleData(videoTrack, buffer, info)
            } else {
                // The codec reuses its buffer after releaseOutputBuffer, so a held sample needs
                // its own copy, at offset 0.
                val copy = ByteBuffer.allocate(info.size)
                buffer.position(info.offset)
                buffer.limit(info.offset + info.size)
                copy.put(buffer)
                copy.flip()
                val copyInfo = MediaCodec.BufferInfo()
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags)
                pending.add(copy to copyInfo)
            }
        }
    }

    private fun finishRecording() {
        val codec = videoCodec
        try {
            // Sends end of stream and drains what is left before the audio and muxer are stopped.
            if (codec != null) encodeFrame(null, true)
        } catch (e: Exception) {
            Log.e(VideoRecorder.tag, "VideoRecorder end of stream error $e")
        }
        audioRecorder?.stopRecording(-1)
        audioRecorder = null
        trackObserver?.isStopped = true
        val wrapper = muxerWrapper
        if (wrapper != null) {
            synchronized(wrapper) {
                try {
                    // The muxer is stopped only if it was started; it is released in every case.
                    if (muxerStarted) wrapper.muxer.stop()
                } catch (e: Exception) {
                    Log.e(VideoRecorder.tag, "VideoRecorder muxer stop error $e")
                } finally {
                    wrapper.muxerState = 2
                    wrapper.muxer.release()
                }
            }
        }
        try {
            codec?.stop()
        } catch (e: Exception) {
            Log.e(VideoRecorder.tag, "VideoRecorder codec stop error $e")
        } finally {
            codec?.release()
        }
        // Clearing these stops frame encoding until the next prepareRecording.
        videoCodec = null
        muxerWrapper = null
        trackObserver = null
        muxerStarted = false
        pending.clear()
        enableRecording(false)
        val done = onStopComplete
        onStopComplete = null
        // Posted to the main looper, so the callback never runs on the GL thread.
        if (done != null) Handler(Looper.getMainLooper()).post { done() }
    }
}
