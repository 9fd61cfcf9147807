package api.model

import I4.A_2
import I4.F_2
import I4.X_2
import I4.Y_2
import I4.k0_2

/**
 * There is no equals or hashCode override, so instances compare by identity.
 */
class FlaerButtonModel {
	var name: String? = ""
	var image: String? = ""
	var link: String? = ""
	var size: Int? = 0

	companion object {
		fun serializer(): E4.b_2<FlaerButtonModel> {
			return Serializer
		}
	}

	object Serializer : A_2<FlaerButtonModel> {
		private val serialDescriptor = X_2("ru.talvomex.mmrs.api.FlaerButtonModel", Serializer, 4).apply {
			k("name", true)
			k("image", true)
			k("link", true)
			k("size", true)
		}

		override fun childSerializers(): Array<E4.b_2<*>> {
			return arrayOf<E4.b_2<*>>(
				F4.a_2.a(k0_2.a),
				F4.a_2.a(k0_2.a),
				F4.a_2.a(k0_2.a),
				F4.a_2.a(F_2.a),
			)
		}

		/**
		 * The locals start null, but a field absent from the input becomes "" or 0. Only an
		 * explicitly decoded null stays null.
		 */
		override fun deserialize(decoder: H4.c_2): FlaerButtonModel {
			return decoder.c_5(serialDescriptor).run {
				e0()
				var name: String? = null
				var image: String? = null
				var link: String? = null
				var size: Int? = null
				var seen_ = 0
				var notDone = true
				while (notDone) when (val index = H(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						name = K(serialDescriptor, 0, k0_2.a, name) as String?
						seen_ = seen_ or 1
					}
					1 -> {
						image = K(serialDescriptor, 1, k0_2.a, image) as String?
						seen_ = seen_ or 2
					}
					2 -> {
						link = K(serialDescriptor, 2, k0_2.a, link) as String?
						seen_ = seen_ or 4
					}
					3 -> {
						size = K(serialDescriptor, 3, F_2.a, size) as Int?
						seen_ = seen_ or 8
					}
					else -> throw E4.f_2(index)
				}
				a(serialDescriptor)
				FlaerButtonModel().apply {
					if ((seen_ and 1) == 0) this.name = "" else this.name = name
					if ((seen_ and 2) == 0) this.image = "" else this.image = image
					if ((seen_ and 4) == 0) this.link = "" else this.link = link
					if ((seen_ and 8) == 0) this.size = 0 else this.size = size
				}
			}
		}

		override val descriptor: G4.e_2
			get() = serialDescriptor

		override fun serialize(encoder: H4.d_2, value: FlaerButtonModel) {
			encoder.c(serialDescriptor).run {
				// A null name, image or link differs from "", so it is always written and reads
				// back as null rather than as the default.
				if (x0(serialDescriptor) || value.name != "") {
					j0(serialDescriptor, 0, k0_2.a, value.name)
				}
				if (x0(serialDescriptor) || value.image != "") {
					j0(serialDescriptor, 1, k0_2.a, value.image)
				}
				if (x0(serialDescriptor) || value.link != "") {
					j0(serialDescriptor, 2, k0_2.a, value.link)
				}
				// size is skipped only when it is exactly 0. Null and every other value are
				// written.
				if (x0(serialDescriptor) || (value.size == null || value.size != 0)) {
					j0(serialDescriptor, 3, F_2.a, value.size)
				}
				a(serialDescriptor)
			}
		}

		override fun typeParametersSerializers(): Array<E4.b_2<*>> {
			return Y_2.a
		}
	}
}
