/*
 * Holds a hint, an isOptional flag and a type string, whose non-null properties default to empty
 * strings and false, and binds the class to an explicit serializer through the @Serializable(with)
 * annotation. Encoding omits any value equal to its default unless the encoder asks for defaults.
 * Decoding restores the default for every element the input leaves out, so defaults survive a
 * round trip.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.profiles

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Binds the class to the serializer object below for the library's serializer lookup.
 */
@kotlinx.serialization.Serializable(with = ProfileOrderInputFieldData.ProfileOrderInputFieldDataSerializer::class)
data class ProfileOrderInputFieldData(
    val hint: String = ""
) {
    var isOptional: Boolean = false
    var type: String = ""

    override fun hashCode(): Int {
        return hint.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileOrderInputFieldData) return false

        if (hint != other.hint) return false

        return true
    }

    override fun toString(): String {
        return "ProfileOrderInputFieldData(hint=$hint)"
    }

    companion object { // static
        // определяет сериализатор
    }

    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    object ProfileOrderInputFieldDataSerializer : GeneratedSerializer<ProfileOrderInputFieldData> {

        /**
         * These descriptors are non-null String and Boolean, unlike the nullable elements in
         * ProfileSocial, so a decoded value is always a real string or boolean; all three are
         * optional.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("ru.talvomex.mmrs.api.profiles.ProfileOrderInputFieldData") {
                element("hint", String.serializer().descriptor, isOptional = true)
                element("isOptional", Boolean.serializer().descriptor, isOptional = true)
                element("type", String.serializer().descriptor, isOptional = true)
            }
        override fun serialize(encoder: Encoder, input: ProfileOrderInputFieldData) {
            val output = encoder.beginStructure(descriptor)

            input.hint.let {
                // Hint is written only when it differs from its default or the encoder wants
                // defaults; e.g. hint = "Name" with the other two at defaults and encodeDefaults
                // off encodes to {"hint":"Name"}.
                if (output.shouldEncodeElementDefault(descriptor, 0) || (it != "")) {
                    output.encodeStringElement(
                        descriptor,
                        0, input.hint
                    ) // 0 hint
                }
            }

            input.isOptional.let {
                // isOptional is therefore written only when true, unless defaults are requested.
                if (output.shouldEncodeElementDefault(descriptor, 1) || (it != false)) {
                    output.encodeBooleanElement(
                        descriptor,
                        1, input.isOptional
                    ) // 1 isOptional
                }
            }

            input.type.let {
                if (output.shouldEncodeElementDefault(descriptor, 2) || (it != "")) {
                    output.encodeStringElement(
                        descriptor,
                        2, input.type
                    ) // 2 type
                }
            }

            output.endStructure(descriptor)
        }

        /**
         * Order must match the descriptor: String, Boolean, String for indices 0, 1, 2.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(String.serializer(), Boolean.serializer(), String.serializer())
        }

        /**
         * With a Json that has coerceInputValues on, as JsonConfigurer sets it, a JSON null for
         * one of these optional non-null elements is skipped by the decoder, so its bit stays
         * clear and the default is used.
         */
        override fun deserialize(decoder: Decoder): ProfileOrderInputFieldData {
            val descriptor = descriptor
            val decoder = decoder.beginStructure(descriptor)
            decoder.decodeSequentially()

            var local_hint: String? = null
            var local_isOptional = false
            var local_type: String? = null
            // bits marks which elements appeared; {"type":"text"} sets only bit 2, giving 4, so
            // hint and isOptional fall back to their defaults.
            var bits = 0

            loop@ while (true) {
                when (val index = decoder.decodeElementIndex(descriptor)) { // Read the element index or DECODE_DONE
                    DECODE_DONE -> break@loop
                    0 -> {
                        local_hint = decoder.decodeStringElement(descriptor, 0)
                        bits = bits or (1 shl 0)
                    } // 0
                    1 -> {
                        local_isOptional = decoder.decodeBooleanElement(descriptor, 1)
                        bits = bits or (1 shl 1)
                    } // 1
                    2 -> {
                        local_type = decoder.decodeStringElement(descriptor, 2)
                        bits = bits or (1 shl 2)
                    } // 2
                    else -> throw UnknownFieldException(index)
                }
            }
            decoder.endStructure(descriptor)
            // The !! cannot fail: a bit is set only right after its local receives a decoded
            // non-null String.
            return ProfileOrderInputFieldData(
                if ((bits and (1 shl 0)) == 0) "" else local_hint!!
            ).apply {
                this.isOptional = if ((bits and (1 shl 1)) == 0) false else local_isOptional
                this.type = if ((bits and (1 shl 2)) == 0) "" else local_type!!
            }
        }

        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
    }
}
