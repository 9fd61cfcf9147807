/*
 * Holds a nullable type string and a nullable value string, with an explicit serializer reached
 * through the companion's serializer(). Encoding writes each field only when it is non-null unless
 * the encoder asks for defaults. Decoding reads the two elements in any order, marks each in a
 * bitmask and rebuilds the object, type through the constructor and value through apply.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.profiles

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * type is the only constructor parameter; value must be assigned afterwards, which deserialize
 * does inside apply.
 */
data class ProfileSocial(var type: String? = null) {
    var value: String? = null

    override fun hashCode(): Int {
        return type.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileSocial) return false

        if (type != other.type) return false

        return true
    }

    override fun toString(): String {
        return "ProfileSocial(type=$type)"
    }


    companion object { // static
        // определяет сериализатор
        fun serializer(): KSerializer<ProfileSocial> {
            return ProfileSocialSerializer
        }
    }

    @OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
    object ProfileSocialSerializer : GeneratedSerializer<ProfileSocial> {
        /**
         * Both elements are nullable and optional, so {}, {"type":null} and {"value":"x"} all
         * decode without error.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("ru.talvomex.mmrs.api.profiles.ProfileSocial") {
                element("type", String.serializer().nullable.descriptor, isOptional = true)
                element("value", String.serializer().nullable.descriptor, isOptional = true)
            }

        /**
         * Order matches the descriptor: index 0 is type, index 1 is value.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(String.serializer().nullable, String.serializer().nullable)
        }

        /**
         * Writes the elements in descriptor order, then endStructure closes the object.
         */
        override fun serialize(encoder: Encoder, input: ProfileSocial) {
            val output = encoder.beginStructure(descriptor)

            input.type.let {
                // With encodeDefaults off a null type is skipped; e.g. type = null, value = "x"
                // encodes to {"value":"x"}.
                if (output.shouldEncodeElementDefault(descriptor, 0) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        0, String.serializer(), input.type
                    ) // 0 type
                }
            }

            input.value.let {
                if (output.shouldEncodeElementDefault(descriptor, 1) || (it != null)) {
                    output.encodeNullableSerializableElement(
                        descriptor,
                        1, String.serializer(), input.value
                    ) // 1 value
                }
            }

            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): ProfileSocial {
            val descriptor = descriptor
            val decoder = decoder.beginStructure(descriptor)
            decoder.decodeSequentially()

            var local_type: String? = null
            var local_value: String? = null
            // Bit 0 marks type and bit 1 marks value; reading both gives 3, reading only value
            // gives 2.
            var bits = 0

            loop@ while (true) {
                // Any index besides 0 and 1 throws UnknownFieldException; unknown key names are
                // handled by the Json decoder before an index reaches this branch.
                when (val index = decoder.decodeElementIndex(descriptor)) { // Read the element index or DECODE_DONE
                    DECODE_DONE -> break@loop
                    0 -> {
                        local_type = decoder.decodeNullableSerializableElement(
                            descriptor,
                            0,
                            String.serializer(),
                            local_type
                        )
                        bits = bits or (1 shl 0)
                    } // 0
                    1 -> {
                        local_value = decoder.decodeNullableSerializableElement(
                            descriptor,
                            1,
                            String.serializer(),
                            local_value
                        )
                        bits = bits or (1 shl 1)
                    } // 1
                    else -> throw UnknownFieldException(index)
                }
            }
            decoder.endStructure(descriptor)
            // An explicit null still sets its bit, yet the field ends null just as for an absent
            // key, because the local starts null too.
            return ProfileSocial(
                if ((bits and (1 shl 0)) == 0) null else local_type
            ).apply {
                this.value =
                    if ((bits and (1 shl 1)) == 0) null else local_value
            }
        }

        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
    }
}
