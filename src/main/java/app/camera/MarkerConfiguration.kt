/*
 * Serializable record of a marker's fit factor, rotation angle, video path and upload flag, with
 * its serial name fixed by `@SerialName`. `equals` and `hashCode` use only these four constructor
 * values.
 */
package app.camera

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.cameraeasyar2.MarkerConfiguration")
data class MarkerConfiguration(
		val fitFactor: Float,
		val rotateAngle: Float,
		val videoPath: String,
		val isUploaded: Boolean
) {
	/**
	 * These mutable body properties are encoded as optional fields that default to null, but they
	 * play no part in `equals` or `hashCode`.
	 */
	var limit: Int? = null
	var stateIndex: Int? = null
	var isClosed: Boolean? = null

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is MarkerConfiguration) return false

		// `compareTo` counts NaN as equal to NaN and tells 0.0 from -0.0, which matches the
		// bit-based `Float.hashCode` below.
		if (fitFactor.compareTo(other.fitFactor) != 0) return false
		if (rotateAngle.compareTo(other.rotateAngle) != 0) return false
		if (videoPath != other.videoPath) return false
		return isUploaded == other.isUploaded
	}

	override fun hashCode(): Int {
		var result = fitFactor.hashCode()
		result = 31 * result + rotateAngle.hashCode()
		result = 31 * result + videoPath.hashCode()
		result = 31 * result + if (isUploaded) 1 else 0
		return result
	}

}
