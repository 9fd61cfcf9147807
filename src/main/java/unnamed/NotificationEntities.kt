/*
 * Keeps a mutable list of NotificationEntity values that persists as a JSON string through
 * loadStringVar and saveStringPrefAndCookie under the key NotificationEntities. The list is
 * converted with NotificationEntitiesSerializer, which reads and writes the single element items
 * through a list serializer held in the companion. fetchEntities reads and decodes the stored
 * string, hands the object to a caller's block, and removes entries whose timestamp lies more than
 * 86400000 ms (24 hours) before the moment the call started. It then encodes the result and saves
 * it again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package unnamed

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import app.profiles.JsonConfig
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.saveStringPrefAndCookie

/**
 * Equality and hashing delegate to the items list, so two holders with equal lists compare equal.
 */
class NotificationEntities {
    /**
     * The list is mutable so that fetchEntities can prune it in place. The list serializer builds
     * an ArrayList, which supports removal.
     */
    var items: MutableList<NotificationEntity>? = null

    /**
     * Leaves items null, as the initializer already has.
     */
    constructor() {
        items = null
    }

    // Used by the serializer, which sets the fields itself
    constructor(seed: Int) {
    }

    override fun equals(other: Any?): Boolean {
        when {
            this === other -> return true
            other !is NotificationEntities -> return false
        }

        val that = other as NotificationEntities
        when {
            this.items != that.items -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        return items?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "NotificationEntities(items=$items)"
    }

    companion object {
        @OptIn(InternalSerializationApi::class)
        object NotificationEntitiesSerializer :
            GeneratedSerializer<NotificationEntities> {
            override val descriptor: SerialDescriptor
                = run {
                    val serialDesc = PluginGeneratedSerialDescriptor(
                        "NotificationEntities",
                        this,
                        1
                    )
                    serialDesc.addElement("items", true)
                    serialDesc
                }

            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(
                    serializers[0].nullable
                )
            }

            override fun typeParametersSerializers(): Array<KSerializer<*>> {
                return super.typeParametersSerializers()
            }

            @Suppress("UNCHECKED_CAST")
            override fun deserialize(decoder: Decoder): NotificationEntities {
                val descriptor = descriptor
                val compositeDecoder = decoder.beginStructure(descriptor)
                val serializers = serializers
                compositeDecoder.decodeSequentially()
                var items: MutableList<NotificationEntity>? = null
                var updateFrom = 0
                var shouldUpdate = true
                while (shouldUpdate) {
                    val nextIndex = compositeDecoder.decodeElementIndex(descriptor)
                    when (nextIndex) {
                        0 -> {
                            items = compositeDecoder.decodeNullableSerializableElement(
                                descriptor,
                                0,
                                serializers[0],
                                items
                            ) as MutableList<NotificationEntity>?
                            updateFrom = updateFrom or 0x1
                        }
                        -1 -> shouldUpdate = false
                        else -> throw UnknownFieldException(nextIndex)
                    }
                }
                compositeDecoder.endStructure(descriptor)
                // The Int argument only selects the empty constructor; items keeps its null
                // initializer until the branch below sets it.
                val entities = NotificationEntities(0)
                // A missing items key leaves the list null rather than empty, so callers of
                // fetchEntities must allow for a null list.
                if ((updateFrom and 0x1) == 0) {
                    entities.items = null
                } else {
                    entities.items = items
                }
                return entities
            }

            override fun serialize(encoder: Encoder, value: NotificationEntities) {
                val descriptor = descriptor
                val serializers = serializers
                val jsonWriter = encoder.beginStructure(descriptor)
                val output = jsonWriter
                val jsonWriter_descriptor = descriptor
                // A null list is written only when shouldEncodeElementDefault returns true.
                // Otherwise the key is omitted and the saved JSON is {}.
                if (output.shouldEncodeElementDefault(jsonWriter_descriptor, 0)
                    || value.items != null) {
                    jsonWriter.encodeNullableSerializableElement(
                        descriptor, 0, serializers[0], value?.items
                    )
                }
                jsonWriter.endStructure(descriptor)
            }
        }

        // Loads the stored entities, lets the caller change them, drops entries older than a day and stores the result
        fun fetchEntities(block: (NotificationEntities) -> Unit) {
            // The clock is read once, before the block runs, so every entry is measured against
            // the same moment, including entries the block adds.
            val currentTimeMillis = System.currentTimeMillis()
            val jsonFormat = JsonConfig.json
            // The second argument is a JSON object with an empty items array, which decodes to an
            // empty list.
            val string = "NotificationEntities".loadStringVar("{\"items\":[]}")
            val entities: NotificationEntities = jsonFormat
                .decodeFromString(NotificationEntities.serializer(), string)
            // The block runs before pruning, so any entry it adds with a timestamp older than a
            // day is removed again before saving. If the block throws, nothing is saved.
            block(entities)
            val items = entities.items
            // A null timestamp counts as 0, so its age equals the current time in milliseconds,
            // far above 86400000, and the entry is always dropped. An entry exactly 86400000 ms
            // old is kept, because the test is strictly greater.
            items?.removeAll { entity ->
                currentTimeMillis - (entity.timestamp ?: 0L) > 86400000L
            }
            // The object is encoded and saved even when the block made no change.
            saveStringPrefAndCookie(
                "NotificationEntities",
                jsonFormat.encodeToString(NotificationEntities.serializer(), entities), false
            )
        }

        /**
         * Slot 0 matches the element index of items. The list serializer is typed as
         * KSerializer<Any>, so the decoded result is cast back to the list type in deserialize.
         */
        @Suppress("UNCHECKED_CAST")
        val serializers
                = arrayOf<KSerializer<Any>>(ListSerializer(NotificationEntity.Serializer) as KSerializer<Any>)

        /**
         * Returns the single NotificationEntitiesSerializer object; fetchEntities uses it for both
         * decoding and encoding.
         */
        fun serializer(): KSerializer<NotificationEntities> {
            return NotificationEntitiesSerializer
        }
    }
}
