/*
 * Reacts to each observed change with one of four actions picked by caseId. Cases 0 and 1 open
 * another activity from the host by class name. Case 2 highlights one photo in a strip, and any
 * other caseId switches the section shown in the profile list. The target is cast to the type its
 * case expects, so caseId and target must be paired when the observer is built; a mismatched pair
 * throws ClassCastException on the first change.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.OrderResponseActivity
import ru.talvomex.mmrs.profiles.PhotoStripHolder
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileAdapter
import ru.talvomex.mmrs.profiles.ProfileAdapter.Companion.setSection

class ActivityNavigationObserver(
    private val caseId: Int,
    private val target: Any
): Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (caseId) {
            0 -> {
                val a = target as OrderActivity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                // CLEAR_TOP with SINGLE_TOP reuses an instance of the started activity already in
                // the task and closes the ones above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
            1 -> {
                val a = target as OrderResponseActivity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.gallery.GalleryActivity")
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
            2 -> {
                val container = (target as PhotoStripHolder).container
                // The value must be a map whose "i" entry is an Int; any other value leaves the
                // strip untouched.
                val index = ((t as? Map<*, *>)?.get("i") as? Int) ?: return
                val images = container.findViewById<RecyclerView>(R.id.recycler)
                val nPhotos = images?.adapter?.itemCount ?: 0

                for (i in 0 until nPhotos) {
                    // Positions without a laid-out holder return null and are skipped, so
                    // off-screen rows keep their old background. With 5 items and index 2, a
                    // visible item 2 gets the selected drawable and the other visible items get
                    // the unselected one.
                    val holder = images?.findViewHolderForAdapterPosition(i)

                    if (holder != null) {
                        holder.itemView.findViewById<View>(R.id.selector)?.setBackgroundResource(
                            if (i == index) R.drawable.photo_strip_selected else R.drawable.photo_strip_unselected
                        )
                    }
                }
            }
            else -> {
                val a = target as ProfileActivity

                if (t is Map<*, *>) {
                    // Tab 1 shows feedback, any other or missing tab value shows products, and a
                    // value that is not a map does nothing.
                    if ((t["tab"] as? Int) == 1) {
                        a.findViewById<RecyclerView>(R.id.rv_profile)?.let { rv ->
                            (rv.adapter as? ProfileAdapter)?.let { adapter -> adapter.setSection(ProfileAdapter.SectionType.FEEDBACK) }
                            // Setting the same adapter again makes the RecyclerView drop its
                            // current views and rebind every row for the new section.
                            rv.adapter = rv.adapter
                        }
                    } else {
                        a.findViewById<RecyclerView>(R.id.rv_profile)?.let { rv ->
                            (rv.adapter as? ProfileAdapter)?.let { adapter -> adapter.setSection(ProfileAdapter.SectionType.PRODUCTS) }
                            rv.adapter = rv.adapter
                        }
                    }
                }
            }
        }
    }
}
