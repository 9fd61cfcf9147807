/*
 * Models a notification record with four nullable properties and converts it to and from any
 * kotlinx.serialization format through a hand-written serializer built like plugin output. The
 * descriptor, the childSerializers array and both the encode and decode paths share one index
 * order: 0 id, 1 timestamp, 2 entity, 3 entityId, so all of them must change together. Encoding
 * leaves out null properties unless the format requests defaults. Decoding collects the elements
 * that arrive into locals, then fills a new empty instance with only the elements it saw.
 * Equality, hashing and toString look at id alone.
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

@kotlinx.serialization.Serializable(with = NotificationEntity.Serializer::class)
class NotificationEntity(
    var id: Int? = null,
) {
    var timestamp: Long? = null
    var entity: String? = null
    var entityId: Int? = null

    override fun toString(): String {
        return "NotificationEntity(id=$id)"
    }

    /**
     * Two instances with the same id are equal even if timestamp, entity or entityId differ, and
     * two instances whose id is null also count as equal; hashCode follows the same rule and maps
     * a null id to 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationEntity) return false

        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object Serializer :
        GeneratedSerializer<NotificationEntity> {
        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            Int.serializer().nullable,
            Long.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable
        )

        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            "NotificationEntity",
            this,
            4
        ).apply {
            // The true flag marks every element optional, so input that lacks any key still
            // decodes, and that property stays null.
            addElement("id", true)
            addElement("timestamp", true)
            addElement("entity", true)
            addElement("entityId", true)
        }

        override fun serialize(
            encoder: Encoder,
            value: NotificationEntity,
        ) {
            val desc = this@Serializer.descriptor
            encoder.beginStructure(desc).apply {
                // shouldEncodeElementDefault is true only when the format is set to write default
                // values; otherwise a null property is left out, so an entity with id 7 and
                // everything else null encodes as the id element alone.
                if (shouldEncodeElementDefault(desc, 0) || value.id != null) encodeNullableSerializableElement<Int>(desc, 0, Int.serializer(), value.id)
                if (shouldEncodeElementDefault(desc, 1) || value.timestamp != null) encodeNullableSerializableElement<Long>(
                    desc,
                    1,
                    Long.serializer(),
                    value.timestamp
                )
                if (shouldEncodeElementDefault(desc, 2) || value.entity != null) encodeNullableSerializableElement<String>(desc, 2, String.serializer(), value.entity)
                if (shouldEncodeElementDefault(desc, 3) || value.entityId != null) encodeNullableSerializableElement<Int>(
                    desc,
                    3,
                    Int.serializer(),
                    value.entityId
                )
                endStructure(desc)
            }
        }

        override fun deserialize(decoder: Decoder): NotificationEntity {
            val desc = this@Serializer.descriptor
            var idField: Int? = null
            var timestampField: Long? = null
            var entityField: String? = null
            var entityIdField: Int? = null
            // Bit n is set once the element with index n has been read.
            var flags: Int = 0
            // For input holding only id 5 and entity "alert", the loop reads index 0 and then
            // index 2, so flags ends as binary 0101, which is 5.
            decoder.beginStructure(desc).apply {
                decodeSequentially()
                while (true) {
                    // decodeElementIndex returns -1 once the structure has no more elements, which
                    // breaks the loop; any index outside 0 to 3 raises UnknownFieldException.
                    when (val index = decodeElementIndex(desc)) {
                        0 -> {
                            // If the same key appears twice, this branch runs again and the later
                            // value replaces the local; the bit is set either way.
                            idField = decodeNullableSerializableElement(desc, 0, Int.serializer(), idField); flags = flags or (1 shl 0)
                        }

                        1 -> {
                            timestampField =
                                decodeNullableSerializableElement(desc, 1, Long.serializer(), timestampField); flags = flags or (1 shl 1)
                        }

                        2 -> {
                            entityField =
                                decodeNullableSerializableElement(desc, 2, String.serializer(), entityField); flags = flags or (1 shl 2)
                        }

                        3 -> {
                            entityIdField =
                                decodeNullableSerializableElement(desc, 3, Int.serializer(), entityIdField); flags = flags or (1 shl 3)
                        }

                        -1 -> break
                        else -> throw UnknownFieldException(index)
                    }
                }
                endStructure(desc)
            }
            // Elements whose bit is still clear are set to null explicitly; in the example above,
            // id and entity come from the locals while timestamp and entityId stay null.
            return NotificationEntity().apply {
                if (flags and (1 shl 0) == 0) id = null else id = idField
                if (flags and (1 shl 1) == 0) timestamp = null else timestamp = timestampField
                if (flags and (1 shl 2) == 0) entity = null else entity = entityField
                if (flags and (1 shl 3) == 0) entityId = null else entityId = entityIdField
            }
        }
    }

    companion object {
    }
}
