/*
 * Holds one photographer record decoded with kotlinx.serialization, nesting meta, avatar, rubrics
 * and rules objects and an optional android entry of the same type. As with ResponseImage,
 * identity rests on hash alone.
 */
package photographers.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.katalog.photographers.api.ResponsePhotographer")
class ResponsePhotographer(
    var hash: String?,
    var type: Int? = null,
    var id: Int? = 0,
    var meta: ResponsePhotographerMeta? = null,
    var avatar: ResponseImage? = null,
    var rubrics: List<ResponseRubric>? = null,
    var next: String? = null,
    @SerialName("next_d")
    var nextD: String? = null,
    var rules: ResponsePhotographerRules? = null,
    var android: ResponsePhotographer? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponsePhotographer) return false

        if (hash != other.hash) return false

        return true
    }

    override fun hashCode(): Int {
        return hash?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ResponsePhotographer(hash=$hash)"
    }

}
