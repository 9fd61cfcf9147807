/*
 * On a dialog button click, requests WRITE_EXTERNAL_STORAGE with request code 334, the code
 * PermissionResultListener checks. The context must be an Activity, or the cast throws.
 */
package app.gallery.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import ru.talvomex.mmrs.gallery.GalleryItemViewPager

class PermissionRequestClickListener(private val context: Context,
                                     private val listener: GalleryItemViewPager.SaveImageListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ActivityCompat.requestPermissions(context as Activity, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), 334)
    }
}
