/*
 * On a tap, hides and blanks the tapped view, then gives the holder's share button the same
 * visibility as the source text view.
 */
package app.gallery.video

import android.view.View
import android.widget.TextView
import ru.talvomex.mmrs.gallery.GalleryDataAdapter

class ToggleVisibilityClickListener(
    private val holder: GalleryDataAdapter.ViewHolder,
    private val source: TextView
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        v.visibility = View.GONE
        (v as? TextView)?.text = ""
        holder.shareButton.visibility = source.visibility
    }
}
