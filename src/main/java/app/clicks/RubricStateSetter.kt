package app.clicks

import photographers.api.ResponseRubricMeta

/**
 * Assigns the captured rubric state to each order fragment it is applied to.
 */
class RubricStateSetter(private val state: ResponseRubricMeta) : (PhotographerOrderFragment) -> Unit {
    override fun invoke(it: PhotographerOrderFragment) {
        val u = it
        u.rubric = state
    }
}
