/*
 * Drains and logs pending OpenGL ES errors, giving each log line a caller-supplied prefix and a
 * readable error name.
 */
package app.gl

import android.opengl.GLES20
import android.util.Log

/**
 * Joins the receiver and the prefix with a space, so "draw".checkGlErrorWithPrefix("quad") logs
 * under "draw quad" with GlHelper.tag.
 */
fun String.checkGlErrorWithPrefix(prefix: String): Int {
    return logGlErrors(GlHelper.tag, "$this $prefix")
}

fun String.checkGlError(): Int {
    // An empty prefix still leaves a trailing space after the receiver.
    return checkGlErrorWithPrefix("")
}

// Logs every pending GL error and returns the last one seen, or 0 when there was none
fun String.logGlErrors(tag: String, prefix: String): Int {
    var error = GLES20.glGetError()
    var result = error

    val spacer = if (prefix.isEmpty()) {
        ""
    } else {
        " "
    }

    // glGetError returns 0 once no error is pending, so the loop ends after every queued error has
    // been logged.
    while (error != 0) {
        Log.e(tag, "$prefix$spacer" + "GL_ERROR: " + codeToString(error))
        result = error
        error = GLES20.glGetError()
    }
    return result
}

/**
 * Codes that are not listed come back as GL_UNKNOWN.
 */
private fun codeToString(code: Int): String {
    return when (code) {
        GLES20.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
        GLES20.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
        GLES20.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
        GLES20.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
        32817 -> "GL_TABLE_TOO_LARGE1"
        1283 -> "GL_STACK_OVERFLOW"
        1284 -> "GL_STACK_UNDERFLOW"
        GLES20.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
        1287 -> "GL_CONTEXT_LOST"
        else -> "GL_UNKNOWN"
    }
}
