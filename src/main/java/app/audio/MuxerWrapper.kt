/*
 * Wraps a MediaMuxer and tracks its lifecycle in muxerState: 0 after a track is added, 1 after
 * start or a successful write. Each method calls the muxer. On an IllegalStateException whose
 * message contains a given phrase, it resets the state and rethrows. The state goes back to its
 * earlier value if that was the expected one, and to null otherwise. muxer is lateinit and must be
 * assigned before any call.
 */
package app.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

class MuxerWrapper {
    lateinit var muxer: MediaMuxer
    /**
     * Null until the first addTrack. This class only ever sets null, 0 or 1, and AudioRecorder
     * reads null, -1 and 2 as stopped.
     */
    var muxerState: Int? = null

    @Throws(IllegalStateException::class)
    fun addTrack(format: MediaFormat): Int {
        val muxerState = this.muxerState

        // INITIALIZED == MuxerState
        var notInitialized: Int? = null
        if (muxerState != null && muxerState == 0) {
            notInitialized = muxerState
        }

        try {
            val addTrack = muxer.addTrack(format)
            this.muxerState = 0
            return addTrack
        } catch (e: IllegalStateException) {
            val isNotStrartedException = e.message != null && e.message!!.contains("initialized")

            if (isNotStrartedException) {
                // For example, with state 1, an addTrack failure whose message contains
                // "initialized" sets the state to null, which AudioRecorder then reads as stopped.
                this.muxerState = notInitialized
            }

            throw e
        }
    }

    @Throws(IllegalStateException::class)
    fun start() {
        val muxerState = this.muxerState

        // INITIALIZED == MuxerState
        var notInitialized: Int? = null
        if (muxerState != null && muxerState == 0) {
            notInitialized = muxerState
        }

        try {
            muxer.start()
            this.muxerState = 1
        } catch (e: IllegalStateException) {
            val isNotStrartedException = e.message != null && e.message!!.contains("wrong state")

            if (isNotStrartedException) {
                this.muxerState = notInitialized
            }
            throw e
        }
    }

    @Throws(IllegalStateException::class)
    fun writeSampleData(trackIndex: Int, byteBuffer: ByteBuffer?, bufferInfo: MediaCodec.BufferInfo?) {
        val muxerState = this.muxerState

        // STARTED == MuxerState
        var notStarted: Int? = null
        if (muxerState != null && muxerState == 1) {
            notStarted = muxerState
        }

        try {
            // A null buffer or info throws NullPointerException from !!, which this catch does not
            // handle, so muxerState is left unchanged.
            muxer.writeSampleData(trackIndex, byteBuffer!!, bufferInfo!!)
            this.muxerState = 1
        } catch (e: IllegalStateException) {
            val isNotStrartedException = e.message != null && e.message!!.contains("is not started")

            if (isNotStrartedException) {
                this.muxerState = notStarted
            }
            throw e
        }

    }
}
