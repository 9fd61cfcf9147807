/*
 * Opens another activity from the host whenever the observed value changes, ignoring the value
 * itself. caseId 0 starts GalleryActivity from an OrderActivity, and every other caseId starts
 * CameraActivity from a ProductActivity or ProfileActivity. The host is cast for each case, so a
 * host of the wrong type for its caseId throws ClassCastException.
 */
package app.profile.ui

import android.content.Intent
import androidx.lifecycle.Observer
import base.BaseActivity
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.ProductActivity
import ru.talvomex.mmrs.profiles.ProfileActivity

class NavigationObserver(
    private val host: BaseActivity,
    private val caseId: Int
) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (caseId) {
            0 -> {
                val a = host as OrderActivity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.gallery.GalleryActivity")
                // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought
                // forward and the activities above it are closed, rather than a second copy being
                // created.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
            1 -> {
                val a = host as ProductActivity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
            else -> {
                // Every caseId other than 0 and 1 ends up here, so the host must then be a
                // ProfileActivity.
                val a = host as ProfileActivity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
        }
    }
}
