/*
 * Serializable rectangle of four floats, x, y, w and h, each defaulting to zero.
 */
package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.api.NRect")
data class NRect(
    var x: Float = 0f,
    var y: Float = 0f,
    var w: Float = 0f,
    var h: Float = 0f
)
