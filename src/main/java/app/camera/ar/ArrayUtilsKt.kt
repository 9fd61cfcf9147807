/*
 * Small helpers that copy floats between arrays and a matrix's 16-element data, plus one that logs
 * an array as formatted text with line breaks.
 */
package app.camera.ar

import android.util.Log
import cn.garretix.Matrix44F

fun FloatArray.logArray(prefix: String, count: Int, format: String, perLine: Int) {
    var s = "$prefix ["
    for (index in 0 until count) {
        val fl = this[index]
        // An index divisible by 16 gets an extra newline unless it is the last one, so with
        // perLine 4, index 16 is preceded by two newlines and index 4 by one.
        val cn = if (index%16 == 0 ) {
            if (index != count - 1) "\n" else ""
        }
        else ""

        val ln = if (index%perLine == 0)  "\n" else ""
        val divisor = if (index != count - 1) ", " else ""
        val num = String.format(cn + ln + format  + divisor, fl)
        s += num
    }
    s += "\n]"
    Log.w("CameraAR-pf", s)
}

fun FloatArray.copyRange(start: Int, count: Int): FloatArray {
    val out = FloatArray(count){0.0f}
    for (i in 0 until count) out[i] = this[start + i]
    return out
}

fun Matrix44F.loadMatrix(p: FloatArray) {
    for (i in 0 until 16) data[i] = p[i]
}

fun FloatArray.copyArray(src: FloatArray) = src.forEachIndexed { i, fl -> this[i] = fl }

/**
 * srcOffset is narrowed with toInt before indexing, and the copy is element by element.
 */
fun FloatArray.copyArrayAt(src: FloatArray, destOffset: Int, srcOffset: Long, count: Int) {
    for (i in 0 until count)  {
        this[destOffset + i] = src[srcOffset.toInt() + i]
    }
}

fun FloatArray.storeMatrix(m: Matrix44F) {
    for (i in 0 until 16) this[i] = m.data[i]
}
