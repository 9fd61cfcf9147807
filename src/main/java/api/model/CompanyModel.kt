/*
 * Holds a company's id, display name, legal entity, site, phone, email, address and logo number,
 * and pairs them with a hand-written KSerializer in the nested Serializer. The descriptor fixes
 * eight optional elements at indices 0 to 7. childSerializers, serialize and deserialize all
 * address fields by those indices, so all four must change together. Writing skips any field still
 * at its class default. Reading records which indices arrived in a bit mask, so absent fields get
 * the same defaults back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)

package api.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor


@kotlinx.serialization.Serializable(with = CompanyModel.Serializer::class)
class CompanyModel {
	/**
	 * -1 marks an unset id: serialize skips it at this value, and deserialize restores it when the
	 * element is absent.
	 */
	var id: Int = -1
	var userFrendlyName: String = ""
	var legalEntity: String = ""
	var site: String = ""
	var phone: String = ""
	var email: String = ""
	var adres: String = ""
	/**
	 * Uses the same -1 unset marker as id, with the same skip-and-restore rule in the serializer.
	 */
	var logo: Int = -1

	/**
	 * Equality looks only at id and userFrendlyName, so two models that differ only in email, site
	 * or any other field compare equal.
	 */
	override fun equals(o: Any?): Boolean {
		if (this === o) return true
		if (o !is CompanyModel) return false
		val otherId = o.id
		if (id != otherId) return false
		if (userFrendlyName != o.userFrendlyName) return false
		return true
	}

	/**
	 * Mixes the same two fields as equals, so equal objects hash alike; e.g. id 2 and name "A"
	 * give 62 + 65 = 127.
	 */
	override fun hashCode(): Int {
		val idPart = id * 31
		return userFrendlyName.hashCode() + idPart
	}

	/**
	 * Shows only the two fields that equals uses.
	 */
	override fun toString(): String {
		return "CompanyModel(id=" + id + ", userFrendlyName=" + userFrendlyName + ")"
	}

	companion object {
	}

	object Serializer : GeneratedSerializer<CompanyModel> {
		/**
		 * The indices set here are the ones decodeElementIndex returns and the encode calls pass.
		 * Each element is marked optional (true), so a missing key is not an error.
		 */
		private val serialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.CompanyModel", Serializer, 8).apply {
			addElement("id", true)
			addElement("userFrendlyName", true)
			addElement("legalEntity", true)
			addElement("site", true)
			addElement("phone", true)
			addElement("email", true)
			addElement("adres", true)
			addElement("logo", true)
		}

		/**
		 * Order must follow the descriptor: Int at 0 and 7, String at 1 to 6.
		 */
		override fun childSerializers(): Array<KSerializer<*>> {
			return arrayOf<KSerializer<*>>(
				Int.serializer(),
				String.serializer(),
				String.serializer(),
				String.serializer(),
				String.serializer(),
				String.serializer(),
				String.serializer(),
				Int.serializer(),
			)
		}

		override fun deserialize(decoder: Decoder): CompanyModel {
			return decoder.beginStructure(serialDescriptor).run {
				decodeSequentially()
				var id: Int = -1
				var userFrendlyName: String = ""
				var legalEntity: String = ""
				var site: String = ""
				var phone: String = ""
				var email: String = ""
				var adres: String = ""
				var logo: Int = -1
				// Bit n is set when element n is read; e.g. input holding only id and logo leaves
				// seen_ = 1 or 128 = 129.
				var seen_ = 0
				var notDone = true
				// Index -1 ends the loop. Any index outside 0..7 throws UnknownFieldException.
				while (notDone) when (val index = decodeElementIndex(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						id = decodeIntElement(serialDescriptor, 0)
						seen_ = seen_ or 1
					}
					1 -> {
						userFrendlyName = decodeStringElement(serialDescriptor, 1)
						seen_ = seen_ or 2
					}
					2 -> {
						legalEntity = decodeStringElement(serialDescriptor, 2)
						seen_ = seen_ or 4
					}
					3 -> {
						site = decodeStringElement(serialDescriptor, 3)
						seen_ = seen_ or 8
					}
					4 -> {
						phone = decodeStringElement(serialDescriptor, 4)
						seen_ = seen_ or 16
					}
					5 -> {
						email = decodeStringElement(serialDescriptor, 5)
						seen_ = seen_ or 32
					}
					6 -> {
						adres = decodeStringElement(serialDescriptor, 6)
						seen_ = seen_ or 64
					}
					7 -> {
						logo = decodeIntElement(serialDescriptor, 7)
						seen_ = seen_ or 128
					}
					else -> throw UnknownFieldException(index)
				}
				// Closes the structure opened by beginStructure; it must come after the loop has
				// read the last index.
				endStructure(serialDescriptor)
				// Each field takes the decoded value if its bit is set, otherwise the class
				// default. With seen_ = 129, only id and logo come from the input and the five
				// strings stay "".
				CompanyModel().apply {
					if ((seen_ and 1) == 0) this.id = -1 else this.id = id
					if ((seen_ and 2) == 0) this.userFrendlyName = "" else this.userFrendlyName = userFrendlyName
					if ((seen_ and 4) == 0) this.legalEntity = "" else this.legalEntity = legalEntity
					if ((seen_ and 8) == 0) this.site = "" else this.site = site
					if ((seen_ and 16) == 0) this.phone = "" else this.phone = phone
					if ((seen_ and 32) == 0) this.email = "" else this.email = email
					if ((seen_ and 64) == 0) this.adres = "" else this.adres = adres
					if ((seen_ and 128) == 0) this.logo = -1 else this.logo = logo
				}
			}
		}

		override val descriptor: SerialDescriptor
			get() = serialDescriptor

		override fun serialize(encoder: Encoder, value: CompanyModel) {
			encoder.beginStructure(serialDescriptor).run {
				// A field still at its default (-1 or "") is left out unless shouldEncodeElementDefault is true.
				// Deserialize restores that default, so the value survives a round trip.
				if (shouldEncodeElementDefault(serialDescriptor, 0) || value.id != -1) {
					encodeIntElement(serialDescriptor, 0, value.id)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 1) || value.userFrendlyName != "") {
					encodeStringElement(serialDescriptor, 1, value.userFrendlyName)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 2) || value.legalEntity != "") {
					encodeStringElement(serialDescriptor, 2, value.legalEntity)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 3) || value.site != "") {
					encodeStringElement(serialDescriptor, 3, value.site)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 4) || value.phone != "") {
					encodeStringElement(serialDescriptor, 4, value.phone)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 5) || value.email != "") {
					encodeStringElement(serialDescriptor, 5, value.email)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 6) || value.adres != "") {
					encodeStringElement(serialDescriptor, 6, value.adres)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 7) || value.logo != -1) {
					encodeIntElement(serialDescriptor, 7, value.logo)
				}
				endStructure(serialDescriptor)
			}
		}

		/**
		 * The class has no type parameters, so there is nothing to supply.
		 */
		override fun typeParametersSerializers(): Array<KSerializer<*>> {
			return EMPTY_SERIALIZER_ARRAY
		}
	}
}
