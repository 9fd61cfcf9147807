/*
 * Carries the details sent when uploading an order: a name, phone, email, city and notification
 * id. It converts them with a hand-written Serializer exposed through the companion's
 * serializer(). The descriptor, the childSerializers array and the encode and decode paths all
 * assume the order name 0, phone 1, email 2, city 3, notificationId 4, and notificationId travels
 * under the key notification_id. Encoding drops null properties unless the format asks for
 * defaults. Decoding fills locals, records the indices it sees in a bit mask, then copies them
 * onto a new empty instance. Equality, hashing and toString use name only.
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

class OrderUploadData(
    var name: String? = null,
) {
    var phone: String? = null
    var email: String? = null
    var city: String? = null
    var notificationId: Int? = null

    override fun toString(): String {
        return "OrderUploadData(name=$name)"
    }

    /**
     * Two uploads with the same name are equal regardless of phone, email, city or notificationId,
     * and a null name equals another null name; hashCode maps a null name to 0 to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderUploadData) return false

        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object Serializer : GeneratedSerializer<OrderUploadData> {
        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
        /**
         * Four nullable String serializers come before one nullable Int, matching indices 0 to 4
         * of the descriptor.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable
        )

        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            "OrderUploadData",
            this,
            5
        ).apply {
            addElement("name", true)
            addElement("phone", true)
            addElement("email", true)
            addElement("city", true)
            // The true flag makes every element optional, so a body without notification_id still
            // decodes, with notificationId null.
            addElement("notification_id", true)
        }

        override fun serialize(
            encoder: Encoder,
            value: OrderUploadData,
        ) {
            val desc = this@Serializer.descriptor
            encoder.beginStructure(desc).apply {
                // With only name and phone set and defaults off, the output holds exactly those
                // two keys; email, city and notification_id are omitted rather than written as
                // null.
                if (shouldEncodeElementDefault(desc, 0) || value.name != null) encodeNullableSerializableElement<String>(desc, 0, String.serializer(), value.name)
                if (shouldEncodeElementDefault(desc, 1) || value.phone != null) encodeNullableSerializableElement<String>(desc, 1, String.serializer(), value.phone)
                if (shouldEncodeElementDefault(desc, 2) || value.email != null) encodeNullableSerializableElement<String>(desc, 2, String.serializer(), value.email)
                if (shouldEncodeElementDefault(desc, 3) || value.city != null) encodeNullableSerializableElement<String>(desc, 3, String.serializer(), value.city)
                if (shouldEncodeElementDefault(desc, 4) || value.notificationId != null) encodeNullableSerializableElement<Int>(
                    desc,
                    4,
                    Int.serializer(),
                    value.notificationId
                )
                endStructure(desc)
            }
        }

        /**
         * Locals start null and flags starts at 0; a body with name and notification_id sets bits
         * 0 and 4, which leaves flags at 1 + 16 = 17.
         */
        override fun deserialize(decoder: Decoder): OrderUploadData {
            val desc = this@Serializer.descriptor
            var nameField: String? = null
            var phoneField: String? = null
            var emailField: String? = null
            var cityField: String? = null
            var notificationIdField: Int? = null
            // Bit n is set once the element with index n has been read.
            var flags: Int = 0
            decoder.beginStructure(desc).apply {
                decodeSequentially()
                while (true) {
                    // Index -1 means there are no more elements and ends the loop; any other index
                    // outside 0 to 4 throws UnknownFieldException. A key seen twice runs its
                    // branch again, and the later value overwrites the local.
                    when (val index = decodeElementIndex(desc)) {
                        0 -> {
                            nameField =
                                decodeNullableSerializableElement(desc, 0, String.serializer(), nameField); flags = flags or (1 shl 0)
                        }

                        1 -> {
                            phoneField =
                                decodeNullableSerializableElement(desc, 1, String.serializer(), phoneField); flags = flags or (1 shl 1)
                        }

                        2 -> {
                            emailField =
                                decodeNullableSerializableElement(desc, 2, String.serializer(), emailField); flags = flags or (1 shl 2)
                        }

                        3 -> {
                            cityField =
                                decodeNullableSerializableElement(desc, 3, String.serializer(), cityField); flags = flags or (1 shl 3)
                        }

                        4 -> {
                            notificationIdField =
                                decodeNullableSerializableElement(desc, 4, Int.serializer(), notificationIdField); flags =
                            flags or (1 shl 4)
                        }

                        -1 -> break
                        else -> throw UnknownFieldException(index)
                    }
                }
                endStructure(desc)
            }
            // With flags 17, name and notificationId take the decoded locals, while phone, email
            // and city are set to null.
            return OrderUploadData().apply {
                if (flags and (1 shl 0) == 0) name = null else name = nameField
                if (flags and (1 shl 1) == 0) phone = null else phone = phoneField
                if (flags and (1 shl 2) == 0) email = null else email = emailField
                if (flags and (1 shl 3) == 0) city = null else city = cityField
                if (flags and (1 shl 4) == 0) notificationId = null else notificationId = notificationIdField
            }
        }
    }

    companion object {
        /**
         * Hands out the Serializer object itself, so every caller shares one descriptor instance.
         */
        fun serializer(): KSerializer<OrderUploadData> = Serializer
    }
}
