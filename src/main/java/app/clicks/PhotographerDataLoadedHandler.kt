/*
 * Stores loaded data as the activity-wide promo list, then asks the activity to refresh its
 * content.
 */
package app.clicks

import photographers.api.PromoList
import ru.talvomex.katalog.photographers.PhotographersActivity

class PhotographerDataLoadedHandler(private val activity: PhotographersActivity) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        // A null value clears the list, and a value that is not a PromoList throws here.
        PhotographersActivity.promoList = data as PromoList?
        activity.updateContent()
    }
}
