/*
 * Counts and logs each line it receives, numbering from 1. Any line containing "mtllib" anywhere
 * overwrites the shared reference, so the last match wins, and only such lines return true.
 */
package app.camera.ar

import android.util.Log
import kotlin.jvm.internal.Ref

private const val TAG = "CameraAR-gor"

internal class MtllibLineHandler(
    private val lineCounter: Ref.IntRef,
    private val mtlLibRef: Ref.ObjectRef<String>
) : Function1<String, Boolean> {
    override fun invoke(line: String): Boolean {
        lineCounter.apply { element += 1 }
        Log.w(TAG, "${lineCounter.element}. $line")
        return if (line.contains("mtllib")) {
            mtlLibRef.element = line
            true
        } else {
            false
        }
    }
}
