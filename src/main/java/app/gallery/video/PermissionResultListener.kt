/*
 * Runs the save delegate after a permission result only when the request code is 334 and the first
 * result is granted. A denial, another code or an empty result array does nothing.
 */
package app.gallery.video

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import ru.talvomex.mmrs.gallery.GalleryItemViewPager

class PermissionResultListener(private val owner: GalleryItemViewPager.SaveImageListener,
                               private val saveToGalleryDelegate: Function0<Unit>) : ActivityCompat.OnRequestPermissionsResultCallback {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 334
                && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveToGalleryDelegate()
        }
    }
}
