package api.model

import I4.A_2
import I4.F_2
import I4.X_2
import I4.Y_2
import I4.k0_2

class CompanyModel {
	var id: Int = -1
	var userFrendlyName: String = ""
	var legalEntity: String = ""
	var site: String = ""
	var phone: String = ""
	var email: String = ""
	var adres: String = ""
	var logo: Int = -1

	/**
	 * Equality looks only at id and userFrendlyName, so models that differ in legalEntity, site,
	 * phone, email, adres or logo still compare equal.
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
	 * Hashes the same two fields as equals, so equal models hash alike. Example: id 1 with name
	 * "A" gives 65 + 31 = 96.
	 */
	override fun hashCode(): Int {
		val idPart = id * 31
		return userFrendlyName.hashCode() + idPart
	}

	override fun toString(): String {
		return "CompanyModel(id=" + id + ", userFrendlyName=" + userFrendlyName + ")"
	}

	companion object {
		fun serializer(): E4.b_2<CompanyModel> {
			return Serializer
		}
	}

	object Serializer : A_2<CompanyModel> {
		/**
		 * The element order sets the indices 0 to 7 that childSerializers, deserialize and
		 * serialize rely on, so all four must change together.
		 */
		private val serialDescriptor = X_2("ru.talvomex.mmrs.api.CompanyModel", Serializer, 8).apply {
			k("id", true)
			k("userFrendlyName", true)
			k("legalEntity", true)
			k("site", true)
			k("phone", true)
			k("email", true)
			k("adres", true)
			k("logo", true)
		}

		override fun childSerializers(): Array<E4.b_2<*>> {
			return arrayOf<E4.b_2<*>>(
				F_2.a,
				k0_2.a,
				k0_2.a,
				k0_2.a,
				k0_2.a,
				k0_2.a,
				k0_2.a,
				F_2.a,
			)
		}

		override fun deserialize(decoder: H4.c_2): CompanyModel {
			return decoder.c_5(serialDescriptor).run {
				e0()
				var id: Int = -1
				var userFrendlyName: String = ""
				var legalEntity: String = ""
				var site: String = ""
				var phone: String = ""
				var email: String = ""
				var adres: String = ""
				var logo: Int = -1
				// For each field read, bit 1 shl index is set here. For example, id sets 1 and
				// logo sets 128.
				var seen_ = 0
				var notDone = true
				// Index -1 ends the loop. Any index outside 0..7 throws E4.f_2.
				while (notDone) when (val index = H(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						id = f0(serialDescriptor, 0)
						seen_ = seen_ or 1
					}
					1 -> {
						userFrendlyName = k(serialDescriptor, 1)
						seen_ = seen_ or 2
					}
					2 -> {
						legalEntity = k(serialDescriptor, 2)
						seen_ = seen_ or 4
					}
					3 -> {
						site = k(serialDescriptor, 3)
						seen_ = seen_ or 8
					}
					4 -> {
						phone = k(serialDescriptor, 4)
						seen_ = seen_ or 16
					}
					5 -> {
						email = k(serialDescriptor, 5)
						seen_ = seen_ or 32
					}
					6 -> {
						adres = k(serialDescriptor, 6)
						seen_ = seen_ or 64
					}
					7 -> {
						logo = f0(serialDescriptor, 7)
						seen_ = seen_ or 128
					}
					else -> throw E4.f_2(index)
				}
				a(serialDescriptor)
				// A field whose bit is unset gets the class default (-1 or ""), whatever its local
				// holds.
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

		override val descriptor: G4.e_2
			get() = serialDescriptor

		override fun serialize(encoder: H4.d_2, value: CompanyModel) {
			encoder.c(serialDescriptor).run {
				// A field still at its default (-1 or "") is left out unless x0 is true.
				// Deserialize restores that default, so the value survives a round trip.
				if (x0(serialDescriptor) || value.id != -1) {
					L(0, value.id, serialDescriptor)
				}
				if (x0(serialDescriptor) || value.userFrendlyName != "") {
					q0(serialDescriptor, 1, value.userFrendlyName)
				}
				if (x0(serialDescriptor) || value.legalEntity != "") {
					q0(serialDescriptor, 2, value.legalEntity)
				}
				if (x0(serialDescriptor) || value.site != "") {
					q0(serialDescriptor, 3, value.site)
				}
				if (x0(serialDescriptor) || value.phone != "") {
					q0(serialDescriptor, 4, value.phone)
				}
				if (x0(serialDescriptor) || value.email != "") {
					q0(serialDescriptor, 5, value.email)
				}
				if (x0(serialDescriptor) || value.adres != "") {
					q0(serialDescriptor, 6, value.adres)
				}
				if (x0(serialDescriptor) || value.logo != -1) {
					L(7, value.logo, serialDescriptor)
				}
				a(serialDescriptor)
			}
		}

		override fun typeParametersSerializers(): Array<E4.b_2<*>> {
			return Y_2.a
		}
	}
}
