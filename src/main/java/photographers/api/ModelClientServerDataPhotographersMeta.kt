/*
 * Serializable server reply with required status fields. data is declared in the class body with a
 * null default, so replies without it still decode.
 */
package photographers.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.katalog.photographers.api.ModelClientServerDataPhotographersMeta")
data class ModelClientServerDataPhotographersMeta (
    val success: Boolean,
    val message: String,
    val mess_id: Int
) {
    var data: List<ResponsePhotographerMeta>? = null
}
