/*
 * Reacts to any observed change by opening the orders screen from the gallery, tagged as coming
 * from the catalog. It shows a localized toast when starting that screen throws; the observed
 * value itself is ignored.
 */
package app.gallery.video

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.createOrdersIntent
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.gallery.GalleryActivity

class CatalogObserver(private val activity: GalleryActivity) : Observer<Any> {

    override fun onChanged(o: Any) {
        val intent = activity.createOrdersIntent()
        // CLEAR_TOP with SINGLE_TOP reuses an existing orders activity in the task instead of
        // stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("from", "catalog")

        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
        }
    }
}
