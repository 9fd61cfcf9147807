/*
 * Builds debug text for MediaFormat contents and MediaCodec buffer flags, and maps GL view pixel
 * coordinates into a centred UI space scaled by the shared controller's viewport. toUIX and toUIY
 * call the scale functions, which log on every call and return 1 when no shared controller exists.
 */
package app.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import cn.garretix.sdk.GLView
import cn.garretix.sdk.IGarreTixController
import ru.talvomex.mmrs.hexDump
import java.nio.ByteBuffer

/**
 * Отладочное описание медиаформатов и пересчёт координат вьюпорта [IGarreTixController]
 */
object DebugUtils {

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun MediaFormat.describe(): String {
        // Внутренняя карта параметров MediaFormat читается через рефлексию
        val KEY_MMAP = "mMap"
        // Reads the private mMap field by reflection; if the field is absent, NoSuchFieldException
        // reaches the caller.
        val field = this.javaClass.getDeclaredField(KEY_MMAP)
        field.isAccessible = true
        var string: String
        val value = field[this]
        val map = value as? Map<String, Any>
        if(map != null) {
            string = "MediaFormat:"
            val entries = map.entries
            for (entry in entries) {
                val valueObject = entry.value
                val valueBuffer: ByteBuffer? = valueObject as? ByteBuffer
                string += "\n" + entry.key + ": " + entry.value
                if (valueBuffer != null) {
                    // Byte buffer values are also hex-dumped over their remaining bytes, from
                    // position up to limit.
                    string += "\n" + valueBuffer.hexDump(valueBuffer.position(), valueBuffer.limit() - valueBuffer.position())
                }
            }
        } else {
            string = toString();
        }
        return string
    }

    fun MediaCodec.BufferInfo.describeFlags(): String {
        var msg = (if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM > 0) "END_OF_STREAM(${MediaCodec.BUFFER_FLAG_END_OF_STREAM}), " else "") +
                (if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG > 0) "CODEC_CONFIG(${MediaCodec.BUFFER_FLAG_CODEC_CONFIG}), " else "") +
                (if (flags and MediaCodec.BUFFER_FLAG_KEY_FRAME > 0) "KEY_FRAME(${MediaCodec.BUFFER_FLAG_KEY_FRAME}), " else "") +
                (if (flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME > 0) "PARTIAL_FRAME(${MediaCodec.BUFFER_FLAG_PARTIAL_FRAME}), " else "") +
                (if (flags and MediaCodec.BUFFER_FLAG_MUXER_DATA > 0) "MUXER_DATA(${MediaCodec.BUFFER_FLAG_MUXER_DATA}), " else "")
        // Each set flag adds "NAME(value), " and trimming drops the last separator, so KEY_FRAME
        // with END_OF_STREAM gives [END_OF_STREAM(4), KEY_FRAME(1)], and no flags gives [].
        msg = msg.trimEnd(',', ' ')
        return "[$msg]"
    }

    fun viewportScaleX(): Float {
        val s = IGarreTixController.sharedInstance ?: return 1.0f
        // Ratio of GL view width to viewport width, for example 1080 / 1440 = 0.75.
        val v = GLView.Width.toFloat() / s.viewport.data[2]
        Log.w(IGarreTixController.TAG, "viewportToUIXK(1.0): $v (GLView.Width: ${GLView.Width}, s.viewport.data[2]: ${s.viewport.data[2]})")
        return v
    }

    fun viewportScaleY(): Float {
        val s = IGarreTixController.sharedInstance ?: return 1.0f
        val v = GLView.Height.toFloat() / s.viewport.data[3]
        Log.w(IGarreTixController.TAG, "viewportToUIYK(1.0): $v (GLView.Height: ${GLView.Height}, s.viewport.data[3]: ${s.viewport.data[3]})")
        return v
    }

    fun toUIX(x: Float): Float {
        // Centres x and divides by half the width, so with width 1000, x = 750 maps to 0.5 times
        // the scale.
        return viewportScaleX() * (x - GLView.Width / 2f) / (GLView.Width / 2f)
    }

    fun toUIY(y: Float): Float {
        // The sign flips so that y grows upward: with height 800, y = 0 maps to +1 times the
        // scale.
        return -viewportScaleY() * (y - GLView.Height / 2f) / (GLView.Height / 2f)
    }
}
