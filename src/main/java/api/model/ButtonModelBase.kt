/*
 * Describes a button with four nullable strings (name, image, link and location) and a nullable
 * integer size, and converts it to and from kotlinx.serialization formats through the nested
 * Serializer named in the class annotation. Every element is optional. Decoding collects values
 * into untyped locals, marks each in a five-bit mask, and after the loop casts each seen value
 * back to its type or substitutes the constructor default "" or 0. Encoding skips an element that
 * equals its default unless the format asks for defaults. An explicit null in the input is kept as
 * null, distinct from an absent key.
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

@kotlinx.serialization.Serializable(with = ButtonModelBase.Serializer::class)
class ButtonModelBase(
    var name: String? = "",
    var image: String? = "",
    var link: String? = "",
    var location: String? = "",
    var size: Int? = 0
) {

    /**
     * Empty companion; the format reaches Serializer through the class annotation rather than
     * through a function here.
     */
    companion object {
    }

    object Serializer : GeneratedSerializer<ButtonModelBase> {
        /**
         * Element order fixes each key's when branch and its mask bit: name 1, image 2, link 4,
         * location 8, size 16.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.ButtonModelBase", this, 5).apply {
            addElement("name", true)
            addElement("image", true)
            addElement("link", true)
            addElement("location", true)
            addElement("size", true)
        }

        override fun typeParametersSerializers(): Array<KSerializer<*>> = EMPTY_SERIALIZER_ARRAY

        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                String.serializer().nullable, String.serializer().nullable,
                String.serializer().nullable, String.serializer().nullable,
                Int.serializer().nullable
            )
        }

        override fun deserialize(decoder: Decoder): ButtonModelBase {
            val serialDesc = descriptor
            val composite = decoder.beginStructure(serialDesc)

            // These start as null, but a local is only used when its mask bit is set, so this null
            // never stands in for a missing key.
            var name: Any? = null
            var image: Any? = null
            var link: Any? = null
            var location: Any? = null
            var size: Any? = null

            composite.decodeSequentially()
            var unreadFields = true
            // For the input {"link": null, "size": 3} the mask ends as 4 or 16 = 20, so name,
            // image and location become "", link stays null and size is 3.
            var seenFields = 0

            // Keys may come in any order; -1 ends the loop and any other index outside 0..4 throws
            // UnknownFieldException.
            while (unreadFields) {
                val index = composite.decodeElementIndex(serialDesc)
                when (index) {
                    -1 -> {
                        unreadFields = false
                    }
                    0 -> {
                        name = composite.decodeNullableSerializableElement(serialDesc, 0, String.serializer(), name)
                        seenFields = seenFields or 1
                    }
                    1 -> {
                        image = composite.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), image)
                        seenFields = seenFields or 2
                    }
                    2 -> {
                        link = composite.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), link)
                        seenFields = seenFields or 4
                    }
                    3 -> {
                        location = composite.decodeNullableSerializableElement(serialDesc, 3, String.serializer(), location)
                        seenFields = seenFields or 8
                    }
                    4 -> {
                        size = composite.decodeNullableSerializableElement(serialDesc, 4, Int.serializer(), size)
                        seenFields = seenFields or 16
                    }
                    else -> { throw UnknownFieldException(index) }
                }
            }
            composite.endStructure(serialDesc)
            // Fields absent from the input keep their default values
            return ButtonModelBase(
                if ((seenFields and 1) == 0) "" else name as String?,
                if ((seenFields and 2) == 0) "" else image as String?,
                if ((seenFields and 4) == 0) "" else link as String?,
                if ((seenFields and 8) == 0) "" else location as String?,
                if ((seenFields and 16) == 0) 0 else size as Int?
            )
        }

        override fun serialize(encoder: Encoder, value: ButtonModelBase) {
            val serialDesc = descriptor
            val composite = encoder.beginStructure(serialDesc)

            // A null name differs from "" and is written as an explicit null, which decoding turns
            // back into null rather than the default.
            if (composite.shouldEncodeElementDefault(serialDesc, 0) || value.name != "") {
                composite.encodeNullableSerializableElement(serialDesc, 0, String.serializer(), value.name)
            }
            if (composite.shouldEncodeElementDefault(serialDesc, 1) || value.image != "") {
                composite.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), value.image)
            }
            if (composite.shouldEncodeElementDefault(serialDesc, 2) || value.link != "") {
                composite.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), value.link)
            }
            if (composite.shouldEncodeElementDefault(serialDesc, 3) || value.location != "") {
                composite.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), value.location)
            }
            // A null size differs from 0 and is written as null; a size of 0 is left out unless
            // defaults are encoded, and decoding then rebuilds it as 0.
            if (composite.shouldEncodeElementDefault(serialDesc, 4) || value.size != 0) {
                composite.encodeNullableSerializableElement(serialDesc, 4, Int.serializer(), value.size)
            }
            composite.endStructure(serialDesc)
        }
    }
}
