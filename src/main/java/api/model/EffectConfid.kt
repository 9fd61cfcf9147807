/*
 * Holds eight display settings (size, height, rotate and bg strings plus sound, crop, loop and
 * square flags) and serializes them through a nested hand-written KSerializer. The descriptor
 * fixes element order 0 to 7, and childSerializers, serialize and deserialize all index fields by
 * that position. Writing omits any field equal to its class default. Reading records received
 * indices in a bit mask, then builds a fresh object that takes the class default for every index
 * not seen. Both equals and hashCode cover all eight fields.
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


@kotlinx.serialization.Serializable(with = EffectConfid.Serializer::class)
class EffectConfid {
	var size: String = ""
	var height: String = ""
	/**
	 * sound, crop and loop default to true while square defaults to false; the omit and restore
	 * rules in Serializer depend on these exact values.
	 */
	var sound: Boolean = true
	var crop: Boolean = true
	var rotate: String = ""
	var loop: Boolean = true
	var square: Boolean = false
	var bg: String = ""

	/**
	 * Compares every field, in the same set hashCode uses, so equal objects hash alike.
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
	 * Folds the fields in declaration order with multiplier 31, and each Boolean adds 1 for true
	 * and 0 for false. E.g. with size and height both "", the first two steps give 0, then sound =
	 * true gives (0 + 1) * 31 = 31.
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
		// Maps square to 1 or 0 like the other flags; only the test is written the other way
		// round.
		val squarePart = (loopPart + (if (squareBit == 0) squareBit else 1)) * 31
		return bg.hashCode() + squarePart
	}

	override fun toString(): String {
		return "EffectConfid(size=" + size + ", height=" + height + ", sound=" + sound + ", crop=" + crop + ", rotate=" + rotate + ", loop=" + loop + ", square=" + square + ", bg=" + bg + ")"
	}

	companion object {
	}

	object Serializer : GeneratedSerializer<EffectConfid> {
		/**
		 * This order defines each element's index. All eight are optional, so any may be missing
		 * from the input.
		 */
		private val serialDescriptor = PluginGeneratedSerialDescriptor("ru.talvomex.mmrs.api.EffectConfid", Serializer, 8).apply {
			addElement("size", true)
			addElement("height", true)
			addElement("sound", true)
			addElement("crop", true)
			addElement("rotate", true)
			addElement("loop", true)
			addElement("square", true)
			addElement("bg", true)
		}

		/**
		 * String at 0, 1, 4 and 7 and Boolean at 2, 3, 5 and 6, matching the descriptor.
		 */
		override fun childSerializers(): Array<KSerializer<*>> {
			return arrayOf<KSerializer<*>>(
				String.serializer(),
				String.serializer(),
				Boolean.serializer(),
				Boolean.serializer(),
				String.serializer(),
				Boolean.serializer(),
				Boolean.serializer(),
				String.serializer(),
			)
		}

		override fun deserialize(decoder: Decoder): EffectConfid {
			return decoder.beginStructure(serialDescriptor).run {
				decodeSequentially()
				var size: String = ""
				var height: String = ""
				// These locals start false rather than at the class defaults. A value reaches the
				// object only when its seen_ bit is set, and that happens only after the local has
				// been overwritten.
				var sound: Boolean = false
				var crop: Boolean = false
				var rotate: String = ""
				var loop: Boolean = false
				var square: Boolean = false
				var bg: String = ""
				// Element n sets bit 1 shl n, from 1 for size up to 128 for bg.
				var seen_ = 0
				var notDone = true
				while (notDone) when (val index = decodeElementIndex(serialDescriptor)) {
					-1 -> notDone = false
					0 -> {
						size = decodeStringElement(serialDescriptor, 0)
						seen_ = seen_ or 1
					}
					1 -> {
						height = decodeStringElement(serialDescriptor, 1)
						seen_ = seen_ or 2
					}
					2 -> {
						sound = decodeBooleanElement(serialDescriptor, 2)
						seen_ = seen_ or 4
					}
					3 -> {
						crop = decodeBooleanElement(serialDescriptor, 3)
						seen_ = seen_ or 8
					}
					4 -> {
						rotate = decodeStringElement(serialDescriptor, 4)
						seen_ = seen_ or 16
					}
					5 -> {
						loop = decodeBooleanElement(serialDescriptor, 5)
						seen_ = seen_ or 32
					}
					6 -> {
						square = decodeBooleanElement(serialDescriptor, 6)
						seen_ = seen_ or 64
					}
					7 -> {
						bg = decodeStringElement(serialDescriptor, 7)
						seen_ = seen_ or 128
					}
					else -> throw UnknownFieldException(index)
				}
				endStructure(serialDescriptor)
				// Absent flags fall back to true for sound, crop and loop and to false for square,
				// as in the class. E.g. input holding only sound = false sets just bit 4, so sound
				// is false while crop and loop become true.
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

		override val descriptor: SerialDescriptor
			get() = serialDescriptor

		override fun serialize(encoder: Encoder, value: EffectConfid) {
			encoder.beginStructure(serialDescriptor).run {
				// Strings are written only when non-empty, unless the encoder asks for defaults.
				if (shouldEncodeElementDefault(serialDescriptor, 0) || value.size != "") {
					encodeStringElement(serialDescriptor, 0, value.size)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 1) || value.height != "") {
					encodeStringElement(serialDescriptor, 1, value.height)
				}
				// A Boolean is left out only at its default, unless shouldEncodeElementDefault is true. So sound, crop and
				// loop are written when false, and square when true. A default changed in the
				// class must be changed here and in deserialize too, or absent values flip on
				// reading.
				if (shouldEncodeElementDefault(serialDescriptor, 2) || !value.sound) {
					encodeBooleanElement(serialDescriptor, 2, value.sound)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 3) || !value.crop) {
					encodeBooleanElement(serialDescriptor, 3, value.crop)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 4) || value.rotate != "") {
					encodeStringElement(serialDescriptor, 4, value.rotate)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 5) || !value.loop) {
					encodeBooleanElement(serialDescriptor, 5, value.loop)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 6) || value.square) {
					encodeBooleanElement(serialDescriptor, 6, value.square)
				}
				if (shouldEncodeElementDefault(serialDescriptor, 7) || value.bg != "") {
					encodeStringElement(serialDescriptor, 7, value.bg)
				}
				// Must follow the last element write to close the structure begun above.
				endStructure(serialDescriptor)
			}
		}

		/**
		 * The class has no type parameters, so the array is empty.
		 */
		override fun typeParametersSerializers(): Array<KSerializer<*>> {
			return EMPTY_SERIALIZER_ARRAY
		}
	}
}
