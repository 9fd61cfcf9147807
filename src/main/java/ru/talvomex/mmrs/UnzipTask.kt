/*
 * Extracts zip files in parallel, with one coroutine per index below simultenouseExtractedCount on
 * Dispatchers.Default, and reports progress through the activator. Each coroutine calls
 * extractFile with the shared errors list and a callback that forwards current and total counts.
 */
package ru.talvomex.mmrs

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnzipTask(
    private val activator: QRActivator,
    private val simultenouseExtractedCount: Ref.IntRef,
    private val zipFiles: List<File>,
    private val errors: MutableList<Any>,
    private val session: QRActivatorSession
) : Function1<CoroutineScope, Unit> {

    override fun invoke(scope: CoroutineScope) {
        Log.w(QRActivator.TAG, "${Thread.currentThread().name} unzip runBlocking enter")
        // zipFiles must hold at least simultenouseExtractedCount entries, or indexing throws.
        for (i in 0 until simultenouseExtractedCount.element) {
            scope.launch(Dispatchers.Default) {
                Log.w(QRActivator.TAG, "${Thread.currentThread().name} unzip launch($i) enter")
                // The callback widens the counts to Long and passes 0.9 and 0.1, which follow the
                // 0.0 and 0.9 used for downloads.
                activator.extractFile(zipFiles[i], errors, { curr: Int, total: Int ->
                    activator.receiveProgress(
                        curr.toLong(),
                        total.toLong(),
                        0.9,
                        0.1,
                        session
                    )
                })
                Log.w(QRActivator.TAG, "${Thread.currentThread().name} unzip launch($i) exit")
            }
        }
        // Logged right after launching, before the extractions finish.
        Log.w(QRActivator.TAG, "${Thread.currentThread().name} unzip runBlocking exit")
    }
}
