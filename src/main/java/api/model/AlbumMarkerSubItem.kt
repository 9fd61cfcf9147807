/*
 * Holds one sub-item of an album marker, with two integer file ids, a float angle and an optional
 * NRect, and converts it to and from kotlinx.serialization formats through its own Serializer
 * object. Decoding loops over element indices, keeps each value in a local, and records it in a
 * bit mask. It then builds the object with the constructor default for any element the input
 * lacked. Encoding writes each element only when it differs from that default or the format asks
 * for defaults. The rect is stored under the serial key normolizedRect and takes no part in
 * equality, hashing or the text form.
 */
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package api.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

class AlbumMarkerSubItem(
    var mediaFileId: Int = -1,
    var maskFileId: Int = -1,
    var angle: Float = 0.0f,
    var normalizedRect: NRect? = null
) {
    /**
     * Compares the two ids and the angle only, ignoring normalizedRect. The angle uses compareTo,
     * so 0.0f and -0.0f count as different and NaN equals NaN.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlbumMarkerSubItem

        if (mediaFileId != other.mediaFileId) return false
        if (maskFileId != other.maskFileId) return false
        if (angle.compareTo(other.angle) != 0) return false

        return true
    }

    /**
     * Combines the same three fields as equals using the 31-multiplier scheme; for example, ids 2
     * and 5 with angle 0.0f give (31*2+5)*31 + 0 = 2077.
     */
    override fun hashCode(): Int {
        var result = mediaFileId
        result = 31 * result + maskFileId
        result = 31 * result + angle.hashCode()
        return result
    }

    override fun toString(): String {
        return "AlbumMarkerSubItem(mediaFileId=$mediaFileId, maskFileId=$maskFileId, angle=$angle)"
    }

    companion object {
        fun serializer(): KSerializer<AlbumMarkerSubItem> {
            return Serializer
        }
    }

    object Serializer : GeneratedSerializer<AlbumMarkerSubItem> {
        /**
         * Four optional elements; their order fixes the when branches and the mask bits 1, 2, 4
         * and 8. The last key is spelled normolizedRect, so an input must use that spelling to
         * fill normalizedRect.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.AlbumMarkerSubItem", this, 4).apply {
            addElement("mediaFileId", true)
            addElement("maskFileId", true)
            addElement("angle", true)
            addElement("normolizedRect", true)
        }

        override fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                Int.serializer(), Int.serializer(), Float.serializer(),
                NRect.serializer().nullable
            )
        }

        override fun deserialize(decoder: Decoder): AlbumMarkerSubItem {
            val serialDesc = descriptor
            val composite = decoder.beginStructure(serialDesc)
            var unreadFields = true
            // These start at 0 rather than -1, but the constructor call below replaces any unseen
            // value with -1, so the start value never reaches the object.
            var mediaFileId = 0
            var maskFileId = 0
            var seenFields = 0
            var angle = 0.0f
            var rect: Any? = null

            composite.decodeSequentially()
            // A do-while, so at least one index is read; -1 ends the loop and an index above 3
            // throws UnknownFieldException.
            do {
                val index = composite.decodeElementIndex(serialDesc)
                when (index) {
                    -1 -> {
                        unreadFields = false
                    }
                    0 -> {
                        mediaFileId = composite.decodeIntElement(serialDesc, 0)
                        seenFields = seenFields or 1
                    }
                    1 -> {
                        maskFileId = composite.decodeIntElement(serialDesc, 1)
                        seenFields = seenFields or 2
                    }
                    2 -> {
                        angle = composite.decodeFloatElement(serialDesc, 2)
                        seenFields = seenFields or 4
                    }
                    3 -> {
                        rect = composite.decodeNullableSerializableElement(serialDesc, 3, NRect.serializer(), rect)
                        seenFields = seenFields or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            } while (unreadFields)

            composite.endStructure(serialDesc)
            // Fields absent from the input keep their default values
            return AlbumMarkerSubItem(
                if ((seenFields and 1) == 0) -1 else mediaFileId,
                if ((seenFields and 2) == 0) -1 else maskFileId,
                if ((seenFields and 4) == 0) 0.0f else angle,
                if ((seenFields and 8) == 0) null else rect as NRect?
            )
        }

        override fun serialize(encoder: Encoder, value: AlbumMarkerSubItem) {
            val serialDesc = descriptor
            val composite = encoder.beginStructure(serialDesc)

            if (composite.shouldEncodeElementDefault(serialDesc, 0) || value.mediaFileId != -1) {
                composite.encodeIntElement(serialDesc, 0, value.mediaFileId)
            }

            if (composite.shouldEncodeElementDefault(serialDesc, 1) || value.maskFileId != -1) {
                composite.encodeIntElement(serialDesc, 1, value.maskFileId)
            }

            // The angle is tested with compareTo, so -0.0f counts as different from the 0.0f
            // default and is written.
            if (composite.shouldEncodeElementDefault(serialDesc, 2) || value.angle.compareTo(0.0f) != 0) {
                composite.encodeFloatElement(serialDesc, 2, value.angle)
            }

            if (composite.shouldEncodeElementDefault(serialDesc, 3) || value.normalizedRect != null) {
                composite.encodeNullableSerializableElement(
                    serialDesc,
                    3,
                    NRect.serializer(),
                    value.normalizedRect
                )
            }

            composite.endStructure(serialDesc)
        }
    }
}
