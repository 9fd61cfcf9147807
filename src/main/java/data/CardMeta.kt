package data

import kotlinx.serialization.Serializable
import photographers.api.ResponseRubric

/**
 * One catalog card: where it is placed among the photographers, whose card it is, its sort order
 * and the rubric cells it shows.
 */
@Serializable
class CardMeta {
    var placement: CardPlacement? = null
    var photographer: CardPhotographer? = null
    var order: Int? = null
    var rubrics: ArrayList<ResponseRubric>? = null
}

@Serializable
class CardPlacement {
    var include: CardRange? = null
    var exclude: CardRange? = null
}

@Serializable
class CardRange {
    var start: Int? = null
    var end: Int? = null
    var step: Int? = null
    var reversed: Boolean? = null
}

@Serializable
class CardPhotographer {
    var name: String? = null
    var description: String? = null
    var email: String? = null
    var id: String? = null
}
