/*
 * Wraps a target, an integer kind and a payload in one Runnable, so a single class can carry
 * several kinds of deferred callback. On run, the target and payload are cast to the types that
 * kind expects and then called. Depending on the kind, it delivers a loaded typeface or merges a
 * playback update into player state. Other kinds report a task's error, counters, result or
 * released result, hand a player entry to a holder, install a provider's delegate once, or run a
 * callback and then clear a flag. A target or payload of the wrong type for its kind throws
 * ClassCastException.
 */
package app.dispatch

import android.graphics.Typeface
import app.task.TaskListener
import kotlin.jvm.internal.Ref

class TaskRunner(
    val target: Any,
    val kind: Int,
    val payload: Any?
) : Runnable {
    private fun reportCounters() {
        val taskListener = target as TaskListener
        val counters = payload as TaskCounters
        // Waits until no other thread is updating the counters
        synchronized(counters) {}
        // Reads the counters only after taking and releasing their monitor, so it sees the writes
        // of whichever thread last held that lock.
        taskListener.status.onCountersUpdated(counters)
    }

    override fun run() {
        when (kind) {
            0 -> (target as RubricClickListener).onFontLoaded(payload as Typeface)
            3 -> {
                val state = target as PlayerState
                val update = payload as PlayerUpdate
                // Each update acknowledges some pending operations, and the state is refreshed
                // only once none remain; for example, 2 pending minus 1 acknowledged leaves 1, and
                // the rest of this branch is skipped.
                state.pendingOperationAcks -= update.operationAcks
                if (update.positionDiscontinuity) {
                    state.pendingDiscontinuityReason = update.discontinuityReason
                    state.pendingDiscontinuity = true
                }
                if (update.hasPlayWhenReadyChangeReason) {
                    state.pendingPlayWhenReadyChangeReason = update.playWhenReadyChangeReason
                }
                if (state.pendingOperationAcks == 0) {
                    val newTimeline = update.playbackInfo.timeline
                    if (!state.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        state.maskingWindowIndex = -1
                        state.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        val timelines = (newTimeline as CompositeTimeline).timelines.asList()
                        // The new timeline must be a composite with one child per media source
                        // holder; a size mismatch throws IllegalStateException before any snapshot
                        // is changed.
                        check(timelines.size == state.mediaSourceHolderSnapshots.size)
                        for (i in timelines.indices) {
                            state.mediaSourceHolderSnapshots[i].timeline = timelines[i]
                        }
                    }
                    val positionDiscontinuity: Boolean
                    val discontinuityPositionUs: Long
                    if (state.pendingDiscontinuity) {
                        val newInfo = update.playbackInfo
                        // A discontinuity is reported only if the period changed or the requested
                        // content position differs from the current position.
                        positionDiscontinuity = !(newInfo.periodId == state.playbackInfo.periodId &&
                            newInfo.requestedContentPositionUs == state.playbackInfo.positionUs)
                        discontinuityPositionUs = if (positionDiscontinuity) {
                            if (!newTimeline.isEmpty() && !newInfo.periodId.isAd()) {
                                val contentPositionUs = newInfo.requestedContentPositionUs
                                newTimeline.getPeriodByUid(newInfo.periodId.periodUid, state.period)
                                // For a content period, the position is made window-relative by
                                // adding the period's offset in its window, so 5,000,000 plus an
                                // offset of 1,000,000 gives 6,000,000; ads and empty timelines
                                // keep the raw requested position.
                                contentPositionUs + state.period.positionInWindowUs
                            } else {
                                newInfo.requestedContentPositionUs
                            }
                        } else {
                            // "time unset" marker
                            -9223372036854775807L
                        }
                    } else {
                        discontinuityPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // Cleared before the update, so a latched discontinuity is reported only once.
                    state.pendingDiscontinuity = false
                    state.updatePlaybackInfo(
                        update.playbackInfo,
                        1,
                        state.pendingPlayWhenReadyChangeReason,
                        positionDiscontinuity,
                        state.pendingDiscontinuityReason,
                        discontinuityPositionUs,
                        -1,
                        false
                    )
                }
            }
            4 -> {
                val taskListener = target as TaskListener
                val result = payload as Exception
                taskListener.status.onError(result)
            }
            5 -> reportCounters()
            6 -> {
                val taskListener = target as TaskListener
                val result = payload as TaskResult
                taskListener.status.onResult(result)
            }
            7 -> {
                val taskWrapper = target as TaskWrapper
                val result = payload as TaskResult
                val taskListener = (taskWrapper as TaskRenderer.SinkListener).renderer.taskListener
                // The release callback is posted to the listener's handler; when that handler is
                // null, no notification is sent.
                taskListener.handler?.post { taskListener.status.onResultReleased(result) }
            }
            8 -> {
                val entry = target as PlayerEntry
                (payload as PlayerEntryHolder).deliver(entry.first, entry.second)
            }
            9 -> {
                val provider = target as Provider
                val delegate = payload as ValueProvider
                // The delegate is checked outside the lock, then set inside it while the pending
                // handler is taken out, so the handler is invoked after the lock is released.
                if (provider.delegate !== Provider.NOT_SET) error("provide() can be called only once.")
                val handler = synchronized(provider) {
                    val pending = provider.handler
                    provider.handler = null
                    provider.delegate = delegate
                    pending
                }
                // A pending handler gets the new delegate; with none pending there is nothing to call.
                handler?.invoke(delegate)
            }
            else -> {
                val callback = target as Function0<*>
                val flag = payload as Ref.BooleanRef
                try {
                    callback.invoke()
                } finally {
                    // Cleared in finally, so the flag is reset even when the callback throws, and
                    // the exception still propagates.
                    flag.element = false
                }
            }
        }
    }
}
