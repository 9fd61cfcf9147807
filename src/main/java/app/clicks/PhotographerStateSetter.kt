/*
 * Function object that assigns the captured rubric metadata as a sheet fragment's page data each
 * time it is invoked.
 */
package app.clicks

import photographers.api.ResponseRubricMeta
import ru.talvomex.katalog.photographers.PhotographerSheetFragment

class PhotographerStateSetter(private val state: ResponseRubricMeta) : (PhotographerSheetFragment) -> Unit {
    override fun invoke(itt: PhotographerSheetFragment) {
        itt.pageData = state
    }
}
