/*
 * Holds the fields of a reply to an order request, all nullable, and serializes them through the
 * hand-built Serializer object that the companion's serializer() returns. The descriptor,
 * childSerializers and both the encode and decode paths rely on one element order, from
 * internalStatus at 0 to error at 6. The wire name differs from the property name for messId,
 * which travels as mess_id. Encoding writes only non-null properties unless the format asks for
 * defaults. Decoding gathers elements into locals, marks each index it sees in a bit mask, then
 * fills a fresh instance. Equality, hashing and toString consider internalStatus alone.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.ExperimentalSerializationApi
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

class OrderDataResponse(
    var internalStatus: Int? = null,
) {
    var status: Int? = null
    var data: Int? = null
    var success: String? = null
    var message: String? = null
    var messId: Int? = null
    var error: String? = null

    override fun toString(): String {
        return "OrderDataResponse(internalStatus=$internalStatus)"
    }

    /**
     * Only internalStatus decides equality, so two replies with the same internalStatus but
     * different message or error text compare equal and get the same hash; two null values also
     * count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderDataResponse) return false

        if (internalStatus != other.internalStatus) return false
        return true
    }

    override fun hashCode(): Int {
        return internalStatus?.hashCode() ?: 0
    }

    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object Serializer :
        GeneratedSerializer<OrderDataResponse> {
        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
        /**
         * Entries line up with the descriptor indices: 0 internalStatus Int, 1 status Int, 2 data
         * Int, 3 success String, 4 message String, 5 messId Int, 6 error String. Reordering one
         * list without the other would pair values with the wrong serializer.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            Int.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable
        )

        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            "OrderDataResponse",
            this,
            7
        ).apply {
            addElement("internalStatus", true)
            addElement("status", true)
            addElement("data", true)
            addElement("success", true)
            addElement("message", true)
            // The serial name mess_id maps to the messId property at index 5; renaming either side
            // changes the key read from and written to the wire.
            addElement("mess_id", true)
            addElement("error", true)
        }

        override fun serialize(
            encoder: Encoder,
            value: OrderDataResponse,
        ) {
            val desc = this@Serializer.descriptor
            encoder.beginStructure(desc).apply {
                // Each element is guarded the same way: a null value is skipped unless the format
                // requests defaults, so a reply with only status 200 and a message set produces
                // exactly two elements.
                if (shouldEncodeElementDefault(desc, 0) || value.internalStatus != null) encodeNullableSerializableElement<Int>(
                    desc,
                    0,
                    Int.serializer(),
                    value.internalStatus
                )
                if (shouldEncodeElementDefault(desc, 1) || value.status != null) encodeNullableSerializableElement<Int>(desc, 1, Int.serializer(), value.status)
                if (shouldEncodeElementDefault(desc, 2) || value.data != null) encodeNullableSerializableElement<Int>(desc, 2, Int.serializer(), value.data)
                if (shouldEncodeElementDefault(desc, 3) || value.success != null) encodeNullableSerializableElement<String>(desc, 3, String.serializer(), value.success)
                if (shouldEncodeElementDefault(desc, 4) || value.message != null) encodeNullableSerializableElement<String>(desc, 4, String.serializer(), value.message)
                if (shouldEncodeElementDefault(desc, 5) || value.messId != null) encodeNullableSerializableElement<Int>(desc, 5, Int.serializer(), value.messId)
                if (shouldEncodeElementDefault(desc, 6) || value.error != null) encodeNullableSerializableElement<String>(desc, 6, String.serializer(), value.error)
                endStructure(desc)
            }
        }

        override fun deserialize(decoder: Decoder): OrderDataResponse {
            val desc = this@Serializer.descriptor
            var internalStatusField: Int? = null
            var statusField: Int? = null
            var dataField: Int? = null
            var successField: String? = null
            var messageField: String? = null
            var messIdField: Int? = null
            var errorField: String? = null
            // Bit n is set once the element with index n has been read.
            var flags: Int = 0
            // Each branch stores the decoded value in its local and sets the matching bit. For
            // input carrying status, mess_id and error, the loop sets bits 1, 5 and 6, which gives
            // flags 2 + 32 + 64 = 98, and then stops when it sees -1.
            decoder.beginStructure(desc).apply {
                decodeSequentially()
                while (true) {
                    // An index that is neither 0 to 6 nor the -1 end marker throws
                    // UnknownFieldException instead of being skipped.
                    when (val index = decodeElementIndex(desc)) {
                        0 -> {
                            internalStatusField =
                                decodeNullableSerializableElement(desc, 0, Int.serializer(), internalStatusField); flags =
                            flags or (1 shl 0)
                        }

                        1 -> {
                            statusField =
                                decodeNullableSerializableElement(desc, 1, Int.serializer(), statusField); flags = flags or (1 shl 1)
                        }

                        2 -> {
                            dataField =
                                decodeNullableSerializableElement(desc, 2, Int.serializer(), dataField); flags = flags or (1 shl 2)
                        }

                        3 -> {
                            successField =
                                decodeNullableSerializableElement(desc, 3, String.serializer(), successField); flags = flags or (1 shl 3)
                        }

                        4 -> {
                            messageField =
                                decodeNullableSerializableElement(desc, 4, String.serializer(), messageField); flags = flags or (1 shl 4)
                        }

                        5 -> {
                            messIdField =
                                decodeNullableSerializableElement(desc, 5, Int.serializer(), messIdField); flags = flags or (1 shl 5)
                        }

                        6 -> {
                            errorField =
                                decodeNullableSerializableElement(desc, 6, String.serializer(), errorField); flags = flags or (1 shl 6)
                        }

                        -1 -> break
                        else -> throw UnknownFieldException(index)
                    }
                }
                endStructure(desc)
            }
            // The instance starts with every property null, and each clear bit assigns null again,
            // so with flags 98 only status, messId and error receive decoded values.
            return OrderDataResponse().apply {
                if (flags and (1 shl 0) == 0) internalStatus = null else internalStatus = internalStatusField
                if (flags and (1 shl 1) == 0) status = null else status = statusField
                if (flags and (1 shl 2) == 0) data = null else data = dataField
                if (flags and (1 shl 3) == 0) success = null else success = successField
                if (flags and (1 shl 4) == 0) message = null else message = messageField
                if (flags and (1 shl 5) == 0) messId = null else messId = messIdField
                if (flags and (1 shl 6) == 0) error = null else error = errorField
            }
        }
    }

    companion object {
        /**
         * Hands out the single Serializer object, which callers pass to a format's encode and
         * decode calls.
         */
        fun serializer(): KSerializer<OrderDataResponse> = Serializer
    }
}
