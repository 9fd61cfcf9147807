/*
 * Starts one IO coroutine per pending file download and merges each download's byte counts into a
 * shared running total that feeds the activator's progress. Each coroutine keeps its own last-seen
 * size, so only the growth since its previous callback is added to the shared AtomicLong, under a
 * lock on that same object. Errors from items not marked to ignore them are collected in a shared
 * list under a separate lock.
 */
package ru.talvomex.mmrs

import android.util.Log
import app.activation.QRActivatorSession
import app.activation.QRFileDownload
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

suspend fun CoroutineScope.downloadFiles(
    toProcess: Int,
    count: Int,
    incomplete: List<QRFileDownload>,
    totalDownloaded: AtomicLong,
    totalBytes: Long,
    activator: QrActivator,
    qrActivator: QRActivatorSession,
    fatalErrors: MutableList<Error>
) {
    Log.w(
        "CameraAR-qr",
        "${Thread.currentThread().name} runBlocking enter (totalIncomplete: $toProcess)"
    )
    // Only the first count items are launched, so count must not exceed incomplete.size or the
    // indexing throws.
    for (i in 0..<count) {
        // Once the scope is cancelled, no further downloads are launched.
        if (!isActive) return
        launch(Dispatchers.IO)
        {
            Log.w("CameraAR-qr", "${Thread.currentThread().name} launch($i) enter")
            val item = incomplete[i]
            var lastSize = 0L
            item.from.getRequestExpectedFile(item.to,
                { size ->
                    synchronized(totalDownloaded) {
                        // Adds only the growth since the last report: sizes 300 then 1000 add 300,
                        // then 700.
                        val s = size - lastSize
                        val updatedTotal = totalDownloaded.addAndGet(s)
                        lastSize = size
                        Log.w(
                            "CameraAR-qr",
                            "${Thread.currentThread().name} launch($i) complete ($size + $s, total: $updatedTotal / $totalBytes )"
                        )
                    }
                },
                { delta, _ ->
                    if (isActive) {
                        synchronized(totalDownloaded) {
                            val s = delta - lastSize
                            lastSize = delta.toLong()
                            activator.receiveProgress(totalDownloaded.addAndGet(s), totalBytes, 0.0, 0.9, qrActivator)
                        }
                    }
                },
                { code, response ->
                    Log.w("CameraAR-qr", "${Thread.currentThread().name} launch($i) response (status: $code)")
                },
                { error ->
                    if (!item.ignoreError)
                        // The lock lets several IO coroutines add errors concurrently.
                        synchronized(fatalErrors) { fatalErrors.add(Error(error)) }
                    Log.w("CameraAR-qr", "${Thread.currentThread().name} launch($i) error ($error)")
                })
            Log.w("CameraAR-qr", "${Thread.currentThread().name} launch($i) exit")
        }
    }
}
