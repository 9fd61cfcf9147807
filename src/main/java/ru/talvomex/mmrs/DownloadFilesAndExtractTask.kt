/*
 * Runs one concurrent download per fromToTmp entry and reports their combined byte progress to the
 * activator. invoke launches one coroutine per index on Dispatchers.Default and returns at once,
 * so the caller's scope owns the children. Each coroutine gives getRequestExpectedFile callbacks
 * for expected size, progress, response status and errors. These callbacks update
 * totalBytesReceived and the errors list under locks on those objects.
 */
package ru.talvomex.mmrs

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DownloadFilesAndExtractTask(
    private val activator: QRActivator,
    private val totalIncomplete: Ref.IntRef,
    private val simultenouseRequestsCount: Ref.IntRef,
    private val fromToTmp: Ref.ObjectRef<List<QRFileDownload>>,
    private val totalBytesReceived: Ref.ObjectRef<AtomicLong>,
    private val totalBytesExpected: Ref.LongRef,
    private val session: QRActivatorSession,
    private val errors: MutableList<Any>
) : Function1<CoroutineScope, Unit> {

    override fun invoke(scope: CoroutineScope){

        Log.w(QRActivator.TAG, "${Thread.currentThread().name} runBlocking enter (totalIncomplete: ${totalIncomplete.element})")

        // Read once here, so fromToTmp.element must hold at least this many entries or indexing
        // throws.
        val iterations = simultenouseRequestsCount.element

        for (i in 0 until iterations) {
            // After cancellation no further downloads start, but ones already launched keep
            // running.
            if (!scope.isActive) {
                return
            }
            scope.launch(Dispatchers.Default) {
                Log.w(QRActivator.TAG, "${Thread.currentThread().name} launch(" + i + ") enter")
                val download = fromToTmp.element[i]
                // Bytes of this file already added to the shared total
                val lastLength = Ref.LongRef()
                lastLength.element = 0
                getRequestExpectedFile(download.from, download.to, { expected ->
                    synchronized(totalBytesReceived.element) {
                        // Adds the expected size up front, and later progress diffs pull it back.
                        // For example, expected 1000 adds 1000, then length 400 gives a diff of
                        // -600, leaving this file at 400.
                        val diff = expected - lastLength.element
                        val total = totalBytesReceived.element.addAndGet(diff)
                        lastLength.element = expected
                        Log.w(
                            QRActivator.TAG,
                            "${Thread.currentThread().name} launch($i) complete ($expected + $diff, total: $total / ${totalBytesExpected.element} )"
                        )
                    }
                }, { length, expected ->
                    if (isActive) {
                        // Progress is dropped once this coroutine is cancelled. The lock keeps
                        // diff, lastLength and the reported total consistent across parallel
                        // downloads.
                        synchronized(totalBytesReceived.element) {
                            val diff = length - lastLength.element
                            lastLength.element = length.toLong()
                            val total = totalBytesReceived.element.addAndGet(diff)
                            // Passes 0.0 and 0.9 as the last two numeric arguments, while
                            // UnzipTask passes 0.9 and 0.1.
                            activator.receiveProgress(
                                total,
                                totalBytesExpected.element,
                                0.0,
                                0.9,
                                session
                            )
                        }
                    }
                }, { code, headers ->
                    Log.w(QRActivator.TAG, "${Thread.currentThread().name} launch($i) response (status: ${code})")
                }, { error ->
                    synchronized(errors) {
                        // Locked because several download coroutines can fail at the same time.
                        errors.add(Error(error))
                    }
                    Log.w(QRActivator.TAG, "${Thread.currentThread().name} launch($i) error ($error)")
                })
                Log.w(QRActivator.TAG, "${Thread.currentThread().name} launch($i) exit")
            }
        }
    }
}
