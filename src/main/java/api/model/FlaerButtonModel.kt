/*
 * Holds a button's name, image, link and size as nullable values, with a hand-written KSerializer
 * that the companion's serializer() returns. Each field has three distinguishable states when
 * serialized: absent, explicit null, and a value. An absent field comes back as "" or 0, while an
 * explicit null stays null. The descriptor's four indices drive childSerializers, serialize and
 * deserialize alike.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package api.model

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


/**
 * The class carries no Serializable annotation; the serializer is reached through the companion
 * function below.
 */
class FlaerButtonModel {
	var name: String? = ""
	var image: String? = ""
	var link: String? = ""
	/**
	 * Nullable, but defaults to 0, not null. The serializer treats null as a real value to write,
	 * distinct from the default.
	 */
	var size: Int? = 0

	companion object {
		fun serializer(): KSerializer<FlaerButtonModel> {
			return Serializer
		}
	}

	object Serializer : GeneratedSerializer<FlaerButtonModel> {
		private val serialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.FlaerButtonModel", Serializer, 4).apply {
			addElement("name", true)
			addElement("image", true)
			addElement("link", true)
			addElement("size", true)
		}

		/**
		 * Each element uses the nullable form of its base serializer, so null is a valid encoded
		 * value at every index.
		 */
		override fun childSerializers(): Array<KSerializer<*>> {
			return arrayOf<KSerializer<*>>(
				String.serializer().nullable,
				String.serializer().nullable,
				String.serializer().nullable,
				Int.serializer().nullable,
			)
		}

		override fun deserialize(decoder: Decoder): FlaerButtonModel {
			return decoder.beginStructure(serialDescriptor).run {
				decodeSequentially()
				// Locals start null, and each one is passed back to
				// decodeNullableSerializableElement as the previous value for its index.
				var name: String? = null
				var image: String? = null
				var link: String? = null
				var size: Int? = null
				// Element n sets bit 1 shl n, so all four present gives 15.
				var seen_ = 0
				var notDone = true
				while (notDone) when (val index = decodeElementIndex(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						name = decodeNullableSerializableElement(serialDescriptor, 0, String.serializer(), name)
						seen_ = seen_ or 1
					}
					1 -> {
						image = decodeNullableSerializableElement(serialDescriptor, 1, String.serializer(), image)
						seen_ = seen_ or 2
					}
					2 -> {
						link = decodeNullableSerializableElement(serialDescriptor, 2, String.serializer(), link)
						seen_ = seen_ or 4
					}
					3 -> {
						size = decodeNullableSerializableElement(serialDescriptor, 3, Int.serializer(), size)
						seen_ = seen_ or 8
					}
					else -> throw UnknownFieldException(index)
				}
				endStructure(serialDescriptor)
				// An unseen index gives "" or 0, and a seen one keeps what was decoded, null
				// included. E.g. input with only link = null yields name "", image "", link null
				// and size 0.
				FlaerButtonModel().apply {
					if ((seen_ and 1) == 0) this.name = "" else this.name = name
					if ((seen_ and 2) == 0) this.image = "" else this.image = image
					if ((seen_ and 4) == 0) this.link = "" else this.link = link
					if ((seen_ and 8) == 0) this.size = 0 else this.size = size
				}
			}
		}

		override val descriptor: SerialDescriptor
			get() = serialDescriptor

		override fun serialize(encoder: Encoder, value: FlaerButtonModel) {
			encoder.beginStructure(serialDescriptor).run {
				// null is not equal to "", so a null name is always written as null, while "" is
				// skipped unless defaults are requested.
				if (shouldEncodeElementDefault(serialDescriptor, 0) || value.name != "") {
					encodeNullableSerializableElement(serialDescriptor, 0, String.serializer(), value.name)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 1) || value.image != "") {
					encodeNullableSerializableElement(serialDescriptor, 1, String.serializer(), value.image)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 2) || value.link != "") {
					encodeNullableSerializableElement(serialDescriptor, 2, String.serializer(), value.link)
				}
				// Written when size is null or any number other than 0; only exactly 0 is skipped.
				if (shouldEncodeElementDefault(serialDescriptor, 3) || (value.size == null || value.size != 0)) {
					encodeNullableSerializableElement(serialDescriptor, 3, Int.serializer(), value.size)
				}
				endStructure(serialDescriptor)
			}
		}

		/**
		 * Returns the shared empty array because the class takes no type parameters.
		 */
		override fun typeParametersSerializers(): Array<KSerializer<*>> {
			return EMPTY_SERIALIZER_ARRAY
		}
	}
}
