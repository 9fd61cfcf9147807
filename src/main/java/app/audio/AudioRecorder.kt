/*
 * Captures stereo 16-bit PCM from the microphone, encodes it to AAC and writes the encoded frames
 * into a shared MediaMuxer through MuxerWrapper. start prepares the AudioRecord and MediaCodec,
 * then runs a loop on a CallbackThread. Each round of that loop stamps a presentation time, feeds
 * one input buffer and drains every ready output buffer into the muxer. The audio track is added
 * once the encoder reports its output format, and samples are written only while muxerState is 1.
 * awaitLoopEnd sets needEndOfStream so the loop queues end of stream, drains it and exits, after
 * which stopRecording stops the record and codec.
 */
package app.audio

import android.annotation.TargetApi
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import app.camera.DebugUtils
import app.thread.CallbackThread
import ru.talvomex.mmrs.hexDump

/**
 * The annotation only silences lint for the API 21 calls used below, such as getInputBuffer and
 * getOutputBuffer. It adds no runtime check for older devices.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class AudioRecorder(
    var muxerWrapper: MuxerWrapper,
    val muxerTrackObserver: MuxerTrackObserver
) {
    /**
     * Shared by every instance: each loop thread overwrites tag with logTagBase + "-A", so all
     * recorders log under the same tag once any loop has started.
     */
    companion object {
        var debug: Boolean = false
        var logTagBase: String = "MPEG4Writer"
        var tag: String = "MPEG4Writer"
    }

    /**
     * Set by awaitLoopEnd. The next iterations queue the end-of-stream flag once, keep draining
     * until the encoder returns it, and then leave the loop.
     */
    var needEndOfStream: Boolean = false
    /**
     * Set right after the buffer flagged with end of stream is queued. From then on
     * processAudioCodec feeds nothing, because the codec must get no input after end of stream.
     * startLoop resets it.
     */
    private var endOfStreamQueued: Boolean = false
    /**
     * Set when an output buffer carries the end-of-stream flag. Together with the round's
     * endOfStream it is the only normal way out of the loop.
     */
    private var endOfStreamDrained: Boolean = false
    /**
     * Condition of the loop's while. It is cleared only on the end-of-stream exit, and
     * awaitLoopEnd polls it.
     */
    var continueLoop: Boolean = false
    /**
     * Set to 1 at the start of every round and back to 0 only when the loop ends, so it stays 1
     * for the whole run. awaitLoopEnd waits while it is above 0.
     */
    var loopState: Int = 0
    /**
     * Counts loop rounds, not audio frames, and is used only in logs. startLoop does not reset it,
     * so the count carries on across runs.
     */
    var frameIndex: Int = 0
    /**
     * Muxer track returned by addTrack. It is null until the encoder reports its output format,
     * and while it is null every encoded frame is released unwritten.
     */
    var audioTrackIndex: Int? = null
    /**
     * Nanoseconds since startTimeNanos, set once per round before the input buffer is fed.
     * processAudioCodec divides it by 1000 to get microseconds.
     */
    var presentationTime: Long = 0
    /**
     * Null until the first round of a run. startLoop clears it, so the presentation times of each
     * run start near zero.
     */
    var startTimeNanos: Long? = null

    var audioRecord: AudioRecord? = null
    var audioCodec: MediaCodec? = null

    /**
     * When true, each round is treated as end of stream and awaitLoopEnd stops waiting. startLoop
     * sets it back to false.
     */
    var isDestroyed: Boolean = false

    /**
     * Holds the lock on this so the setup cannot interleave with the locked part of stopRecording.
     * The record is prepared before the codec, and the loop starts only if both succeed. Any
     * exception is logged and swallowed, so the caller gets no failure signal.
     */
    fun start() {
        synchronized(this) {
            try {
                prepareAudioRecord()
                prepareAudioCodec()
                startLoop()
            } catch (e: Exception) {
                Log.e(tag, "AudioRecorder start() error " + e)
            }
        }
    }

    /**
     * Sets AAC-LC at 44100 Hz, stereo, 128000 bit/s to match the PCM that prepareAudioRecord
     * captures. An existing codec is reused. This works after stopRecording because
     * MediaCodec.stop returns the codec to the uninitialized state, where configure is allowed.
     */
    fun prepareAudioCodec() {
        val audioFormat = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            44100,
            2
        )
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000)
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)

        val codec = audioCodec ?: MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        audioCodec = codec
    }

    fun prepareAudioRecord() {
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_STEREO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // Four times the minimum gives the record room to hold captured audio while the loop is
        // busy draining the encoder. For example, if the minimum were 3528 bytes (20 ms of 44.1
        // kHz stereo 16-bit audio), the record would buffer 14112 bytes, or 80 ms.
        val bufferSize = 4 * AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)

        // A record kept from an earlier start is reused as it is. Its sample rate, channels and
        // buffer size are not changed by the values above.
        val record = audioRecord ?: AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )
        audioRecord = record

        // A reused record that is already recording is left running. A startRecording failure is
        // logged and rethrown, so no loop starts.
        if (record.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
            Log.w(tag, "audioRecord bufferSize: " + bufferSize + ", state: " + record.state)
            try {
                record.startRecording()
            } catch (e: Exception) {
                Log.e(tag, "audioRecord.startRecording() error " + e.localizedMessage + " ");
                throw e
            }
        }
    }

    /**
     * Resets every end-of-stream flag before the thread starts, so the stop request of an earlier
     * run cannot end the new one in its first round. Each call starts a new CallbackThread.
     */
    fun startLoop() {
        continueLoop = true
        needEndOfStream = false
        endOfStreamQueued = false
        endOfStreamDrained = false
        startTimeNanos = null
        if (debug) {
            Log.w(tag, "AudioRecorder.startLoop " + this)
        }
        if (isDestroyed && debug) {
            Log.w(tag, "AudioRecorder.startLoop after isDestroyed: true " + this)
        }
        isDestroyed = false
        // Explicit reference to the recorder, used inside the loop function both as the lock and
        // for field access.
        val container: AudioRecorder = this

        val loop = fun () {
            synchronized(container) {
                container.continueLoop = true
            }

            // Writes the companion tag, which changes the tag of log lines from all instances.
            tag = logTagBase + "-A"
            while (continueLoop) {
                if (debug) {
                    Log.w(tag, "AudioRecorder.loop while(continueLoop) begin ")
                }

                var endOfStream: Boolean = false
                var frameIndexLocal: Int = 0
                var eos: Boolean = false
                // Takes a snapshot under the lock. endOfStream is true when a stop was requested
                // or the recorder is destroyed, and it stays fixed for the whole round even if
                // needEndOfStream changes while the round runs.
                synchronized(container) {
                    eos = needEndOfStream
                    endOfStream = eos || isDestroyed
                    container.loopState = 1
                    container.frameIndex = container.frameIndex + 1
                    frameIndexLocal = frameIndex
                }
                if (debug) {
                    Log.w(tag,
                        "AudioRecorder.loop while begin" +
                                " (frameIndex: " + frameIndexLocal +
                                ", loopState: 1" +
                                ", endOfStream: " + endOfStream +
                                ", needEndOfStream: " + eos +
                                ")")
                }

                if (debug) {
                    Log.w(tag,
                        "AudioRecorder.updatePresentationTime" +
                                " (frameIndex: " + frameIndex +
                                ", loopState: " + loopState +
                                ")")
                }
                // The first round fixes startTimeNanos to now, so its presentationTime is 0. A
                // round 23 ms later gets 23000000 ns, which is queued as 23000 µs. The timestamps
                // follow the wall clock, not the number of samples read.
                val _startTimeNanos = startTimeNanos
                val nanos = System.nanoTime()
                val startTimeNanos = _startTimeNanos ?: nanos
                container.startTimeNanos = startTimeNanos
                presentationTime = nanos - startTimeNanos

                // An exception from either step breaks out of the loop. continueLoop stays true,
                // but loopState is set to 0 after the loop, which is enough for awaitLoopEnd to
                // stop waiting.
                try {
                    processAudioCodec(endOfStream)
                } catch (e: Exception) {
                    Log.e(tag,
                        "AudioRecorder.processAudioCodec error " + e + ",\n" + e.stackTrace + " ")
                    break
                }

                try {
                    processAudioMuxer()
                } catch (e: Exception) {
                    Log.e(tag,
                        "AudioRecorder.processAudioMuxer error " + e + ",\n" + e.stackTrace)
                    break
                }


                // The loop exits only when this round asked for end of stream and the encoder has
                // already returned its end-of-stream output. Until then the rounds go on:
                // processAudioCodec returns early because end of stream is queued, and
                // processAudioMuxer keeps draining.
                if (endOfStream && endOfStreamDrained) {
                    synchronized(container) {
                        continueLoop = false
                        loopState = 0
                    }
                    if (debug) {
                        Log.w(tag, "AudioRecorder.loop(frameIndex: " + frameIndex + "}) exit because endOfStream ")
                    }
                    break
                }

                if (debug) {
                    Log.w(tag,
                        "AudioRecorder.loop while end" +
                                " (frameIndex: " + frameIndex +
                                ", loopState: " + loopState +
                                ", needEndOfStream: " + needEndOfStream +
                                ", isDestroyed: " + isDestroyed +
                                ", continueLoop: " + continueLoop +
                                ")")
                }
            }

            // Reached on every way out of the loop, including the exception breaks, so waiting
            // callers are released.
            synchronized(container) {
                container.loopState = 0
            }
            if (debug) {
                Log.w(tag,
                    "AudioRecorder.loop THREAD EXIT" +
                            " (frameIndex: " + frameIndex +
                            ", loopState: " + loopState +
                            ", continueLoop: " + continueLoop +
                            ", needEndOfStream: " + needEndOfStream +
                            ")")
            }
        }

        // Wraps the loop in a function object, which is the form CallbackThread is given here.
        val innerClass = object : () -> Unit {
            override fun invoke() {
                loop()
            }
        }

        val instance = CallbackThread(innerClass)
        instance.start()
    }

    /**
     * Feeds at most one input buffer per call. It returns without work if the codec or record is
     * missing, or once end of stream has been queued. It waits up to 5 ms for a free buffer, and a negative index queues nothing this
     * round.
     */
    fun processAudioCodec(
        isEndOfStream: Boolean
    ) {
        val call_start_nanos = System.nanoTime()
        if (debug) { Log.w(tag,  "processAudioCodec(frameIndex: " + frameIndex + "}) enter") }
        val codec = audioCodec ?: return
        val aRec = audioRecord ?: return
        // Once end of stream is queued, the codec takes no more input for the rest of this run.
        if (endOfStreamQueued) return

        val T_dequeue_mks: Long
        val T_dequeue_start_nanos = System.nanoTime()
        var dequeueInputBufferTimeoutUs = 5000L


        if (debug) {
            Log.w(tag,
                "processAudioCodec(frameIndex: " + frameIndex + "}) " +
                        "dequeueInputBuffer(timeout: " + dequeueInputBufferTimeoutUs + ") ... ")
        }

        // Waits up to 5000 µs. A negative result means no buffer was free in time.
        var i_buf = codec.dequeueInputBuffer(dequeueInputBufferTimeoutUs)
        T_dequeue_mks = ((System.nanoTime() - T_dequeue_start_nanos) / 1000L)
        if (debug) { Log.w(tag, "processAudioCodec(frameIndex: " + frameIndex + ") dequeueInputBuffer" +
                "(timeout: " + dequeueInputBufferTimeoutUs + ") OK " +
                "(elapcedTime: " + (T_dequeue_mks / 1000L) + " ms) ") }

        if (i_buf >= 0) {
            if (debug) { Log.w(tag, "processAudioCodec(frameIndex: " + frameIndex + ") audioCodec.getInputBuffer ...") }
            val buffer_before = codec.getInputBuffer(i_buf) ?: return
            if (debug) { Log.w(tag, "processAudioCodec(frameIndex: " + frameIndex + ") audioCodec.getInputBuffer OK") }
            // Captures the first 8 bytes before the read so the debug log can show them next to
            // the same bytes after the read.
            val buffer_before_8_bytes_hex = buffer_before.hexDump(0, 8)
            if (debug) { Log.w(tag, "processAudioCodec(" +
                    "frameIndex: " + frameIndex +
                    ") hexDump OK") }
            val T_read_start_nanos = System.nanoTime()
            // Blocking read of up to limit() bytes of PCM straight into the codec's input buffer.
            // A negative result is an error code, not a byte count.
            val bytesRead = aRec.read(buffer_before, buffer_before.limit())
            val T_read_mks: Long = (System.nanoTime() - T_read_start_nanos) / 1000L
            // Converts nanoseconds to microseconds, the unit queueInputBuffer expects. For
            // example, 23000000 ns becomes 23000 µs.
            val presentationTimeMks = presentationTime / 1000L
            val flags = if (isEndOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            val T_queue_mks: Long
            val T_queue_start_nanos = System.nanoTime()
            if (debug) {
                Log.w(tag,
                    "processAudioCodec(frameIndex: " + frameIndex + "}) " +
                            "audioCodec.queueInputBuffer" +
                            "(inputBufferIndex: " + i_buf +
                            ", offset: 0" +
                            ", buffer.limit: " + buffer_before.limit() +
                            ", presentationTime: " + presentationTimeMks +
                            ", flags: " + flags +
                            ") ...")
            }
            // An error code from read is queued as an empty buffer of size 0, so the index still
            // goes back to the codec. The end-of-stream flag goes on whatever audio this round
            // read.
            codec.queueInputBuffer(i_buf, 0, if (bytesRead > 0) bytesRead else 0, presentationTimeMks, flags)
            // Set only after queueInputBuffer has returned. A throw from queueInputBuffer instead
            // ends the loop through its error break.
            if (isEndOfStream) endOfStreamQueued = true
            T_queue_mks = (System.nanoTime() - T_queue_start_nanos) / 1000L
            // Dividing by 1000000 gives milliseconds, unlike the microsecond timings above.
            val T_call_mks = (System.nanoTime() - call_start_nanos) / 1000000L
            val strFlags = if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM ) "BUFFER_FLAG_END_OF_STREAM" else "none"
            if (debug) {
                Log.w(tag,
                    "processAudioCodec(frameIndex: " + frameIndex + "}) " +
                            "at: " + (presentationTimeMks / 1000000L) +
                            "." + (presentationTimeMks / 1000L) +
                            " sec (" + (T_call_mks) + " ms)" +
                            "\nbuffer-befor: " + buffer_before_8_bytes_hex +
                            "\nbuffer-after: " + buffer_before.hexDump(0, 8) +
                            "\ndequeueInputBuffer(" + dequeueInputBufferTimeoutUs + "): " + T_dequeue_mks + " mks" +
                            "\naudioRecord.read: " + T_read_mks + " mks" +
                            "\nqueueInputBuffer(" + i_buf + ", ...): " + T_queue_mks + " mks" +
                            "\nflags: " + flags + " (" + strFlags + ")"
                )
            }
        } else {
            // No input is queued this round. The next round tries again after the output has been
            // drained.
            if (debug) { Log.e(tag, "processAudioCodec(frameIndex: " + frameIndex + ") dequeueInputBuffer FAIL inputBufferIndex: " + i_buf) }
        }
    }


    /**
     * Drains encoder output until a dequeue of up to 1000 µs finds nothing, so one call can write
     * several frames. A format change adds the audio track once the muxer is ready. Frames are
     * written only while muxerState is 1 and are released unwritten otherwise. If the muxer or the
     * observer reports stopped, the call stops recording from inside the loop thread.
     */
    fun processAudioMuxer() {
        val call_start_nanos = System.nanoTime()
        if (debug) { Log.w(tag,  "processAudioMuxer(frameIndex: " + frameIndex + "}) enter") }
        val codec = audioCodec ?: return
        val mw: MuxerWrapper = this.muxerWrapper
        var outputBufferTimeoutUs = 1000L
        val bufferInfo = MediaCodec.BufferInfo()
        var presentationTimeMillis: Long = 0
        var str_time = ""

        var loops: Int = 0
        LOOP_WHILE@ while (true) {
            loops += 1
            val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, outputBufferTimeoutUs)
            val isEndOfStream: Boolean = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0
            val buf_info: String = with(DebugUtils) { bufferInfo.describeFlags() }
            // presentationTimeUs is in microseconds, although the variable name says milliseconds.
            presentationTimeMillis = bufferInfo.presentationTimeUs
            // For example, 2345000 µs gives "2.2345 sec": 2 whole seconds, then the whole
            // milliseconds, 2345.
            str_time = (presentationTimeMillis / 1000000).toString() + "." + (presentationTimeMillis / 1000L) + " sec"
            when (outputBufferIndex) {
                // Nothing is ready yet. The call sleeps 1 ms and ends this drain, and the next
                // loop round comes back to it.
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (debug) { Log.w(tag, "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") INFO_TRY_AGAIN_LATER " + buf_info) }
                    Thread.sleep(1)
                    break@LOOP_WHILE
                }
                // The encoder's output format is needed to add the audio track, and MediaMuxer
                // accepts addTrack only before start.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    if (debug) {
                        Log.w(tag,
                            "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                    "INFO_OUTPUT_FORMAT_CHANGED enter")
                    }
                    val format = codec.outputFormat
                    var loop_wait_videoTrack: Int = 0
                    // Goes on to addTrack when the observer's trackIndex is at least 0, or when
                    // setOrientationHint throws, which happens once the muxer has started or can
                    // no longer be used. It keeps waiting in 3 ms steps while trackIndex is
                    // negative and the muxer still accepts the hint. A successful hint also sets
                    // muxerState to 0.
                    LOOP_WAIT_VIDEO_TRACK@while (true) {
                        if (muxerTrackObserver.trackIndex >= 0) {
                            try {
                                mw.muxer.setOrientationHint(0)
                                mw.muxerState = 0
                                break@LOOP_WAIT_VIDEO_TRACK
                            } catch (e: Exception) {
                            }
                        }
                        // setOrientationHint проходит, пока мьюксер не стартовал: тогда ждём видеодорожку
                        val muxerNotStarted: Boolean =
                            try {
                                mw.muxer.setOrientationHint(0)
                                mw.muxerState = 0
                                true
                            } catch (e: Exception) {
                                false
                            }
                        if (!muxerNotStarted) {
                            break@LOOP_WAIT_VIDEO_TRACK
                        }
                        loop_wait_videoTrack += 1
                        if (debug) {
                            val _state = if (mw.muxerState != null) mw.muxerState!!.toInt() else -1
                            Log.w(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "INFO_OUTPUT_FORMAT_CHANGED waiting videoTrack... (muxerState: " + when (_state) {
                                    -1 -> "UNINITIALIZED";
                                    0 -> "INITIALIZED"
                                    1 -> "STARTED"
                                    2 -> "STOPPED"
                                    else -> "UNQNOWN"
                                } + ") " + buf_info +
                                        " loop: " + loop_wait_videoTrack)
                        }
                        Thread.sleep(3)
                        // When the muxer has stopped or a stop was requested, the whole drain is
                        // left without adding the track. audioTrackIndex then stays null, and
                        // later frames are released unwritten.
                        val isStoppedMuxerTrack = isMuxerStopped() || needEndOfStream
                        if (isStoppedMuxerTrack) {
                            break@LOOP_WHILE
                        }
                    }

                    // Locks the wrapper so adding the track cannot interleave with other code
                    // locking the same wrapper. On success, the observer's trackIndex is replaced
                    // by the audio track index. A failure is only logged, and audioTrackIndex
                    // keeps its earlier value.
                    synchronized(mw) {
                        try {
                            val track = mw.addTrack(format)
                            muxerTrackObserver.trackIndex = track
                            audioTrackIndex = track
                            if (debug) {
                                Log.w(tag,
                                    "processAudioMuxer(frameIndex: " + frameIndex + "}, loops: " + loops + ")) " +
                                            "INFO_OUTPUT_FORMAT_CHANGED -> AUDIO TRACK ADDED " +
                                            "(index: " + track + ") (format: " + with(DebugUtils) { format.describe() } + ") " + buf_info)
                            }
                        } catch (e: Exception) {
                            Log.e(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + "}, loops: " + loops + "))" +
                                        " INFO_OUTPUT_FORMAT_CHANGED -> error " + e)
                        }
                    }
                }
                else -> {
                    if (debug) {
                        Log.w(tag,
                            "processAudioMuxer(frameIndex: " + frameIndex + "}, loops: " + loops + "))" +
                                    " ELSE enter")
                    }
                    // Any other negative info code ends this drain.
                    if(outputBufferIndex < 0) {
                        break@LOOP_WHILE
                    }
                    // Marks end of stream as drained as soon as it is seen, before any write. The
                    // loop can exit even if this last frame is dropped below.
                    if (isEndOfStream) {
                        endOfStreamDrained = true
                    }

                    val _output_buffer = codec.getOutputBuffer(outputBufferIndex) ?: break@LOOP_WHILE

                    // A null, -1 or 2 muxer state, or a stopped observer, leads here. The frame is
                    // released, and stopRecording gets this thread's own id so awaitLoopEnd does
                    // not wait for the loop it is running on. Once the codec is stopped, the next
                    // round's dequeueInputBuffer throws and the loop leaves through its error
                    // break.
                    if (isMuxerStopped() ||
                        muxerTrackObserver.isStopped
                    ) {
                        if (debug) {
                            Log.w(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE (muxerStoppedOrReleased: " + isMuxerStopped() + " " +
                                        "|| muxerTrackObserver.isStopped: " + muxerTrackObserver.isStopped +
                                        ")-> stop() ... ")
                        }
                        try {
                            codec.releaseOutputBuffer(outputBufferIndex, false)
                        } catch (e: Exception) {
                            Log.e(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE (muxerStoppedOrReleased || muxerTrackObserver.isStopped) releaseOutputBuffer" +
                                        " error " + e)
                        }
                        stopRecording(Thread.currentThread().id)
                        if (debug) {
                            Log.w(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE (muxerStoppedOrReleased || muxerTrackObserver.isStopped) -> stop() OK ")
                        }
                        break@LOOP_WHILE
                    }

                    // A null state is read as -1. Only 1, meaning started, allows a write.
                    val muxerState = if (mw.muxerState != null) mw.muxerState else -1;

                    if (muxerState == 1) {
                        if (debug) {
                            Log.w(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE writeSampleData ")
                        }
                        // Without an audio track the frame is released and the drain stops here.
                        val muxerTrackIndex: Int = audioTrackIndex ?: run {
                            codec.releaseOutputBuffer(outputBufferIndex, false)
                            break@LOOP_WHILE
                        }
                        // Writes under the wrapper lock. A failed write is only logged, and the
                        // frame is still released below.
                        synchronized(mw) {
                            try {
                                mw.writeSampleData(muxerTrackIndex, _output_buffer, bufferInfo)
                                if (debug) {
                                    Log.w(VideoRecorder.tag,
                                        "processAudioMuxer(" +
                                                "frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                                "ELSE writeSampleData() (" + (_output_buffer.limit() - _output_buffer.position()) + " bytes " +
                                                "at " + str_time + " " + buf_info + ")")
                                }
                            } catch (e: Exception) {

                                Log.e(tag,
                                    "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                            "ELSE  writeSampleData() error " + e)
                            }
                        }
                        try {
                            codec.releaseOutputBuffer(outputBufferIndex, false)
                        } catch (e: Exception) {
                            Log.e(tag,
                                "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE releaseOutputBuffer error " + e)
                        }

                        // The end-of-stream frame is the last one, so draining stops after it.
                        if (isEndOfStream) {
                            if (debug) {
                                Log.w(tag, "processAudioMuxer(frameIndex: " + frameIndex + ", loops: " + loops + ") ELSE isEndOfStream: " + isEndOfStream + " -> break")
                            }
                            break@LOOP_WHILE
                        }
                    } else {
                        // Reached for any state other than 1 that passed the stop check, such as 0
                        // after a track was added but before start. The encoded frame is released
                        // unwritten, so audio produced before the muxer starts is dropped.
                        if (debug) {
                            Log.w(VideoRecorder.tag,
                                "processAudioMuxer(" +
                                        "frameIndex: " + frameIndex + ", loops: " + loops + ") " +
                                        "ELSE  Lost audioFrame: " + (_output_buffer.limit() - _output_buffer.position()) + " bytes " +
                                        "at " + str_time + " " + buf_info)
                        }
                        codec.releaseOutputBuffer(outputBufferIndex, false)
                    }
                }
            }
        }
        // Elapsed time for the whole call, in milliseconds.
        val T_call_mks = (System.nanoTime() - call_start_nanos) / 1000000L
        if (debug) {
            Log.w(tag,
                "processAudioMuxer(frameIndex: " + frameIndex + "}) exit " +
                        "at: " + str_time + " (" + (T_call_mks) + " ms)")
        }
    }




    /**
     * awaitLoopEnd waits only if the given id differs from the calling thread's id. The drain
     * passes its own thread's id, so it never waits on itself. After the wait, the record is
     * stopped only while it is recording, and the codec is stopped. Neither is released, so start
     * can reuse both. Errors from either stop are logged only in debug.
     */
    fun stopRecording(currentThreadId: Long) {
        try {
            val is_loop_thread: Boolean = (Thread.currentThread().id == currentThreadId)
            awaitLoopEnd(is_loop_thread)

            synchronized(this) {
                val record = audioRecord
                if (record != null && record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        record.stop()
                    } catch (e: Exception) {
                        if (debug) {
                            Log.w(tag, " stopAudioRecording() -> audioRecord.stop() " + e.message)
                        }
                    }
                }
                try {
                    audioCodec?.stop()
                } catch (e: Exception) {
                    if (debug) {
                        Log.w(tag, " stopAudioCodec() -> audioCodec?.stop() " + e.message)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "AudioRecorder stop() error " + e)
        }
    }


    /**
     * Treats null (never set), -1 and 2 as stopped. Only 0 and 1 count as running.
     */
    fun isMuxerStopped(): Boolean {
        val state = muxerWrapper.muxerState
        if (state == null || state == -1 || state == 2) {
            return true
        }
        return false
    }

    /**
     * Ждёт окончания цикла записи, если вызван не из потока цикла
     * */
    fun awaitLoopEnd(is_loop_thread: Boolean) {
        val local_loop_thread: Boolean = is_loop_thread
        // Set without the lock and whatever the outcome of the check below. Even a caller that
        // does not wait makes the loop end after it drains end of stream.
        needEndOfStream = true
        var loops: Int = 0

        var needWait: Boolean = false
        synchronized(this) {
            // Waits only while the loop is inside a run, not destroyed and still continuing, and
            // only when the caller is not the loop thread.
            needWait = loopState > 0 && !isDestroyed && continueLoop &&
                    !local_loop_thread
        }

        // Polls every 2 ms with no timeout. The wait ends once the loop clears continueLoop or
        // loopState, or the recorder is marked destroyed.
        while (needWait) {
            loops += 1
            // Logs once every 60 polls, which is at least every 120 ms.
            if (loops % 60 == 1 && debug) {
                Log.w(tag,
                    "AudioRecorder endsLoop(frameIndex: " + frameIndex +
                            "}) wait loopState: " + loopState +
                            ", needEndOfStream: " + needEndOfStream +
                            ", loopDestroyed: " + isDestroyed +
                            ", continueLoop: " + continueLoop +
                            " " + loops +
                            ", " + this)
            }
            Thread.sleep(2)

            synchronized(this) {
                needWait = loopState > 0 && !isDestroyed && continueLoop
            }
        }
        if (debug) {
            Log.w(tag, " AudioRecorder endsLoop(frameIndex: " + frameIndex + "})")
        }
    }
}
