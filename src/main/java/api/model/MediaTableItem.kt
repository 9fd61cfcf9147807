package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key modified_date maps to modifiedDate. name is nullable, so an explicit null overrides
 * its empty default.
 */
@Serializable
@SerialName("ru.talvomex.mmrs.api.MediaTableItem")
class MediaTableItem(
    val relativePath: String,
    val type: Int,
    val size: Int,
    @SerialName("modified_date") val modifiedDate: String,
    val buttons: Array<ButtonModelBase>? = null,
    val effect: EffectConfid? = null,
    val cloudLink: String? = null,
    val name: String? = "",
    val absolutePath: String = ""
)
