package app.task

import android.media.AudioTrack
import android.os.Handler
import androidx.fragment.app.Y_2
import androidx.lifecycle.o_2
import app.activation.ProgressObserver
import app.dispatch.TaskRunner
import app.sync.ReleaseCondition
import ru.talvomex.mmrs.CameraArUtilsKt
import ru.talvomex.mmrs.ProgressAdapter

/**
 * Dispatches on $opCount: 0 releases an AudioTrack and does the release bookkeeping, and any other
 * value rebinds a progress dialog's observer.
 */
class CallbackRunnable(val `this$0`: Any?, val `$callback`: Any?, val `$handler`: Any?, val `$audioThreadCallback`: Any?, val `$tracks`: Any?, val `$opCount`: Int) : Runnable {
    override fun run() {
        when (`$opCount`) {
            0 -> {
                // Releases the audio track, then notifies the listener and the pending-release bookkeeping
                val audioTrack = `this$0` as AudioTrack
                val listener = `$callback` as AudioOutput.Listener?
                val handler = `$handler` as Handler
                val trackConfig = `$audioThreadCallback` as AudioOutput.TrackConfig
                val releaseCondition = `$tracks` as ReleaseCondition
                // The failure path repeats the bookkeeping before rethrowing, so the condition is
                // opened and the pending count is decremented whether or not release throws.
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } catch (e: Throwable) {
                    // Posts only when there is a listener and the handler's looper thread is still
                    // alive.
                    if (listener != null && handler.looper.thread.isAlive) {
                        handler.post(TaskRunner(listener, 7, trackConfig))
                    }
                    // Opening the condition here unblocks its waiters even though the release
                    // failed.
                    releaseCondition.open()
                    synchronized(AudioTrackOutput.releaseLock) {
                        // The counter is changed only under the shared lock. The last outstanding
                        // release shuts down the shared executor and clears it.
                        if (--AudioTrackOutput.pendingReleaseCount == 0) {
                            AudioTrackOutput.releaseExecutor.shutdown()
                            AudioTrackOutput.releaseExecutor = null
                        }
                    }
                    throw e
                }
                if (listener != null && handler.looper.thread.isAlive) {
                    handler.post(Y_2(listener, 4, trackConfig))
                }
                releaseCondition.open()
                synchronized(AudioTrackOutput.releaseLock) {
                    if (--AudioTrackOutput.pendingReleaseCount == 0) {
                        AudioTrackOutput.releaseExecutor.shutdown()
                        AudioTrackOutput.releaseExecutor = null
                    }
                }
            }
            else -> {
                // Moves the progress observer from the previous event to the new one
                val progressDialog = `this$0` as ProgressAdapter.ProgressDialog
                val lifecycleOwner = `$callback` as o_2?
                val event = `$handler` as String
                val progressKey = `$audioThreadCallback` as String
                val idKey = `$tracks` as String

                // At this point progressDialog.tag still holds the previous event. It is
                // overwritten only at the end.
                CameraArUtilsKt.observeSignalForever(progressDialog.tag, progressDialog.onTickListener)
                val progressObserver: ProgressObserver = progressDialog.onTickListener
                // With a lifecycle owner the observer is bound to the new event. Without one it is
                // unsubscribed from the new event instead.
                if (lifecycleOwner != null) {
                    CameraArUtilsKt.observeSignal(event, lifecycleOwner, progressObserver)
                } else {
                    CameraArUtilsKt.unsubscribeSignal(event, progressObserver)
                }
                progressDialog.unitLabel = progressKey
                progressDialog.subtitle = idKey
                progressDialog.tag = event
            }
        }
    }
}
