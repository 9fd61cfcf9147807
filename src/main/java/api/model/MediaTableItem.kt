/*
 * Serializable media entry with path, type, size and a date read from the key modified_date.
 * Optional buttons, effect, cloud link and name follow, plus an absolute path that defaults to
 * empty.
 */
package api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.api.MediaTableItem")
class MediaTableItem(
    val relativePath: String,
    val type: Int,
    val size: Int,
    @SerialName("modified_date") val modifiedDate: String,
    var buttons: Array<ButtonModelBase>? = null,
    val effect: EffectConfid? = null,
    val cloudLink: String? = null,
    val name: String? = "",
    var absolutePath: String = ""
) {
    companion object {
        /** An item with no file, type 0 (UNQNOWN); MarkerEffectVideo copies it with a date and buttons. */
        val Empty = MediaTableItem("", 0, 0, "")
    }

    /**
     * Rebuilds the item with a new date or buttons and every other field kept, since a plain class
     * gets no generated copy.
     */
    fun copy(modifiedDate: String = this.modifiedDate, buttons: Array<ButtonModelBase>? = this.buttons) =
        MediaTableItem(relativePath, type, size, modifiedDate, buttons, effect, cloudLink, name, absolutePath)
}
