/*
 * Holds one discount as five nullable strings and converts it to and from formats such as JSON
 * through the kotlinx.serialization serializer nested in its companion. Decoding reads keys in any
 * order into local variables and records each key it meets as one bit of a mask. The mask and the
 * values then go to the internal constructor, which keeps only the values whose bit is set.
 * Encoding writes the fields in descriptor order and leaves out null fields unless the encoder
 * asks for default values. Equality, hashing and the string form look only at price.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The with argument binds the class to DiscountSerializer, so formats that resolve serializers
 * from this annotation use it without being handed one.
 */
@kotlinx.serialization.Serializable(with = Discount.Companion.DiscountSerializer::class)
class Discount {
    /**
     * Price is the only val: each constructor assigns it exactly once. It is also the single field
     * that equals, hashCode and toString read.
     */
    val price: String?

    var currency: String? = null
    /**
     * The start and end times are kept as raw strings; nothing here parses or checks them. The
     * serializer maps them to the keys time_start and time_end.
     */
    var timeStart: String? = null
    var timeEnd: String? = null
    var comment: String? = null

    /**
     * The four var fields already start null from their initializers, so only the val needs an
     * explicit assignment here.
     */
    constructor() {
        this.price = null
    }

    // Bits of seen mark which fields were present in the input
    internal constructor(
        seen: Int,
        price: String?,
        currency: String?,
        timeStart: String?,
        timeEnd: String?,
        comment: String?
    ) {
        // Field index i is tested with bit 1 shl i. For input holding only price and comment the
        // mask is 0x1 or 0x10 = 0x11, so currency, timeStart and timeEnd stay null.
        if ((seen and 0x1) == 0) {
            this.price = null
        } else {
            this.price = price
        }
        if ((seen and 0x2) == 0) {
            this.currency = null
        } else {
            this.currency = currency
        }
        if ((seen and 0x4) == 0) {
            this.timeStart = null
        } else {
            this.timeStart = timeStart
        }
        if ((seen and 0x8) == 0) {
            this.timeEnd = null
        } else {
            this.timeEnd = timeEnd
        }
        if ((seen and 0x10) == 0) {
            this.comment = null
        } else {
            this.comment = comment
        }
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is Discount -> return false
        }

        // The cast cannot fail, because the when above has already returned false for any other
        // type.
        val that = other as Discount
        when {
            // Currency, the times and the comment take no part, so two discounts with the same
            // price are equal even when their dates differ.
            this.price != that.price -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        // A null price hashes to 0, which matches equals treating two null prices as equal.
        var result = price?.hashCode() ?: 0
        return result
    }

    override fun toString(): String {
        return "Discount(price=$price)"
    }

    companion object {
        @OptIn(InternalSerializationApi::class)
        object DiscountSerializer : GeneratedSerializer<Discount> {
            override val descriptor: SerialDescriptor
                = run {
                    // Element positions declared here are the indices that childSerializers,
                    // deserialize, serialize and the constructor's bit tests rely on, so all of
                    // them must change together. The true flag marks each element optional, so a
                    // missing key does not fail decoding.
                    val serialDesc = PluginGeneratedSerialDescriptor("Discount", this, 5)
                    serialDesc.addElement("price", true)
                    serialDesc.addElement("currency", true)
                    // The serial names of the time fields are in snake_case while the properties
                    // use camelCase.
                    serialDesc.addElement("time_start", true)
                    serialDesc.addElement("time_end", true)
                    serialDesc.addElement("comment", true)
                    serialDesc
                }

            /**
             * One nullable String serializer per element, listed in descriptor order.
             */
            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(
                    String.serializer().nullable,
                    String.serializer().nullable,
                    String.serializer().nullable,
                    String.serializer().nullable,
                    String.serializer().nullable
                )
            }

            override fun typeParametersSerializers(): Array<KSerializer<*>> {
                return super.typeParametersSerializers()
            }

            override fun deserialize(decoder: Decoder): Discount {
                val descriptor = descriptor
                val compositeDecoder = decoder.beginStructure(descriptor)
                compositeDecoder.decodeSequentially()
                var price: String? = null
                var currency: String? = null
                var timeStart: String? = null
                var timeEnd: String? = null
                var comment: String? = null
                var updateFrom = 0
                var shouldUpdate = true
                // The decoder yields element indices until it returns -1 at the end of the object.
                // Keys may arrive in any order, and a repeated key overwrites the earlier value
                // and sets the same bit again.
                while (shouldUpdate) {
                    val nextIndex = compositeDecoder.decodeElementIndex(descriptor)
                    // Any index other than 0 to 4 or -1 raises UnknownFieldException.
                    when (nextIndex) {
                        0 -> {
                            price = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 0, String.serializer(), price
                            )
                            updateFrom = updateFrom or 0x1
                        }
                        1 -> {
                            currency = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 1, String.serializer(), currency
                            )
                            updateFrom = updateFrom or 0x2
                        }
                        2 -> {
                            timeStart = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 2, String.serializer(), timeStart
                            )
                            updateFrom = updateFrom or 0x4
                        }
                        3 -> {
                            timeEnd = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 3, String.serializer(), timeEnd
                            )
                            updateFrom = updateFrom or 0x8
                        }
                        4 -> {
                            comment = compositeDecoder.decodeNullableSerializableElement(
                                descriptor, 4, String.serializer(), comment
                            )
                            updateFrom = updateFrom or 0x10
                        }
                        -1 -> shouldUpdate = false
                        else -> throw UnknownFieldException(nextIndex)
                    }
                }
                // Reached only when no element failed; it closes the structure opened by
                // beginStructure before the object is built.
                compositeDecoder.endStructure(descriptor)
                // Passing the mask lets the constructor tell a key that was absent apart from one
                // sent with an explicit null, although both currently end up null.
                return Discount(updateFrom, price, currency, timeStart, timeEnd, comment)
            }

            override fun serialize(encoder: Encoder, value: Discount) {
                val descriptor = descriptor
                val jsonWriter = encoder.beginStructure(descriptor)
                val output = jsonWriter
                val jsonWriter_descriptor = descriptor
                // The format decides through shouldEncodeElementDefault whether a null field is
                // written. When it returns false, a null price is left out entirely, so a discount
                // holding only price "10" encodes as {"price":"10"}.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 0)
                    || value.price != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 0, String.serializer(), value?.price
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 1)
                    || value.currency != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 1, String.serializer(), value?.currency
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 2)
                    || value.timeStart != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 2, String.serializer(), value?.timeStart
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 3)
                    || value.timeEnd != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 3, String.serializer(), value?.timeEnd
                    )
                }
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 4)
                    || value.comment != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 4, String.serializer(), value?.comment
                    )
                }
                // Closes the structure; every field has been either written or skipped by this
                // point.
                jsonWriter.endStructure(descriptor)
            }
        }

    }
}
