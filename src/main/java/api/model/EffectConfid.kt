package api.model

import I4.A_2
import I4.X_2
import I4.Y_2
import I4.k0_2

class EffectConfid {
	var size: String = ""
	var height: String = ""
	var sound: Boolean = true
	var crop: Boolean = true
	var rotate: String = ""
	var loop: Boolean = true
	var square: Boolean = false
	var bg: String = ""

	/**
	 * Unlike CompanyModel, all eight fields take part in equality.
	 */
	override fun equals(o: Any?): Boolean {
		if (this === o) return true
		if (o !is EffectConfid) return false
		if (size != o.size) return false
		if (height != o.height) return false
		if (sound != o.sound) return false
		if (crop != o.crop) return false
		if (rotate != o.rotate) return false
		if (loop != o.loop) return false
		if (square != o.square) return false
		if (bg != o.bg) return false
		return true
	}

	/**
	 * This is a 31-multiplier chain over all eight fields in declared order, with each Boolean
	 * counted as 1 or 0. Int overflow wraps. Example with only sound true and the other terms 0: 1
	 * * 31^5 = 28629151.
	 */
	override fun hashCode(): Int {
		val sizePart = size.hashCode() * 31
		val heightPart = (sizePart + height.hashCode()) * 31
		val soundBit = if (sound) 1 else 0
		val soundPart = (heightPart + (if (soundBit != 0) 1 else soundBit)) * 31
		val cropBit = if (crop) 1 else 0
		val cropPart = (soundPart + (if (cropBit != 0) 1 else cropBit)) * 31
		val rotatePart = (cropPart + rotate.hashCode()) * 31
		val loopBit = if (loop) 1 else 0
		val loopPart = (rotatePart + (if (loopBit != 0) 1 else loopBit)) * 31
		val squareBit = if (square) 1 else 0
		val squarePart = (loopPart + (if (squareBit == 0) squareBit else 1)) * 31
		return bg.hashCode() + squarePart
	}

	override fun toString(): String {
		return "EffectConfid(size=" + size + ", height=" + height + ", sound=" + sound + ", crop=" + crop + ", rotate=" + rotate + ", loop=" + loop + ", square=" + square + ", bg=" + bg + ")"
	}

	companion object {
		fun serializer(): E4.b_2<EffectConfid> {
			return Serializer
		}
	}

	object Serializer : A_2<EffectConfid> {
		/**
		 * The element order sets indices 0 to 7 and must match childSerializers, deserialize and
		 * serialize.
		 */
		private val serialDescriptor = X_2("ru.talvomex.mmrs.api.EffectConfid", Serializer, 8).apply {
			k("size", true)
			k("height", true)
			k("sound", true)
			k("crop", true)
			k("rotate", true)
			k("loop", true)
			k("square", true)
			k("bg", true)
		}

		override fun childSerializers(): Array<E4.b_2<*>> {
			return arrayOf<E4.b_2<*>>(
				k0_2.a,
				k0_2.a,
				I4.h_2.a,
				I4.h_2.a,
				k0_2.a,
				I4.h_2.a,
				I4.h_2.a,
				k0_2.a,
			)
		}

		override fun deserialize(decoder: H4.c_2): EffectConfid {
			return decoder.c_5(serialDescriptor).run {
				e0()
				var size: String = ""
				var height: String = ""
				// These false starting values never reach the result when the field is absent,
				// because unset bits are replaced below.
				var sound: Boolean = false
				var crop: Boolean = false
				var rotate: String = ""
				var loop: Boolean = false
				var square: Boolean = false
				var bg: String = ""
				var seen_ = 0
				var notDone = true
				while (notDone) when (val index = H(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						size = k(serialDescriptor, 0)
						seen_ = seen_ or 1
					}
					1 -> {
						height = k(serialDescriptor, 1)
						seen_ = seen_ or 2
					}
					2 -> {
						sound = i(serialDescriptor, 2)
						seen_ = seen_ or 4
					}
					3 -> {
						crop = i(serialDescriptor, 3)
						seen_ = seen_ or 8
					}
					4 -> {
						rotate = k(serialDescriptor, 4)
						seen_ = seen_ or 16
					}
					5 -> {
						loop = i(serialDescriptor, 5)
						seen_ = seen_ or 32
					}
					6 -> {
						square = i(serialDescriptor, 6)
						seen_ = seen_ or 64
					}
					7 -> {
						bg = k(serialDescriptor, 7)
						seen_ = seen_ or 128
					}
					else -> throw E4.f_2(index)
				}
				a(serialDescriptor)
				// A missing sound, crop or loop becomes true and a missing square becomes false.
				// This matches the class defaults, not the local starting values above.
				EffectConfid().apply {
					if ((seen_ and 1) == 0) this.size = "" else this.size = size
					if ((seen_ and 2) == 0) this.height = "" else this.height = height
					if ((seen_ and 4) == 0) this.sound = true else this.sound = sound
					if ((seen_ and 8) == 0) this.crop = true else this.crop = crop
					if ((seen_ and 16) == 0) this.rotate = "" else this.rotate = rotate
					if ((seen_ and 32) == 0) this.loop = true else this.loop = loop
					if ((seen_ and 64) == 0) this.square = false else this.square = square
					if ((seen_ and 128) == 0) this.bg = "" else this.bg = bg
				}
			}
		}

		override val descriptor: G4.e_2
			get() = serialDescriptor

		override fun serialize(encoder: H4.d_2, value: EffectConfid) {
			encoder.c(serialDescriptor).run {
				if (x0(serialDescriptor) || value.size != "") {
					q0(serialDescriptor, 0, value.size)
				}
				if (x0(serialDescriptor) || value.height != "") {
					q0(serialDescriptor, 1, value.height)
				}
				// A Boolean is left out only at its default, unless x0 is true. So sound, crop and
				// loop are written when false, and square when true. A default changed in the
				// class must be changed here and in deserialize too, or absent values flip on
				// reading.
				if (x0(serialDescriptor) || !value.sound) {
					t0(serialDescriptor, 2, value.sound)
				}
				if (x0(serialDescriptor) || !value.crop) {
					t0(serialDescriptor, 3, value.crop)
				}
				if (x0(serialDescriptor) || value.rotate != "") {
					q0(serialDescriptor, 4, value.rotate)
				}
				if (x0(serialDescriptor) || !value.loop) {
					t0(serialDescriptor, 5, value.loop)
				}
				if (x0(serialDescriptor) || value.square) {
					t0(serialDescriptor, 6, value.square)
				}
				if (x0(serialDescriptor) || value.bg != "") {
					q0(serialDescriptor, 7, value.bg)
				}
				a(serialDescriptor)
			}
		}

		override fun typeParametersSerializers(): Array<E4.b_2<*>> {
			return Y_2.a
		}
	}
}
