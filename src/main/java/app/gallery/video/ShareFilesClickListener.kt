/*
 * On a tap, collects every file under the item's id directory, wraps each one in a FileProvider
 * content URI and offers them all through a multi-file share chooser. The tap does nothing unless
 * the view's context is an Activity. Any failure while building the URIs or starting the chooser
 * is logged rather than thrown.
 */
package app.gallery.video

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.core.content.FileProvider
import api.model.IndexModel
import ru.talvomex.mmrs.allSubFiles
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.gallery.GalleryDataAdapter
import java.io.File

class ShareFilesClickListener(private val owner: GalleryDataAdapter, private val model: IndexModel) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val pid = model.meta.id.getIntPartOfQR()
        val orderPath = File(owner.context.getIDDirectoryURL(pid))

        val context = v.context
        val activity = context as? Activity
        val files = orderPath.allSubFiles()
        if (activity != null) {
            try {
                val uris: List<Uri> = files.mapNotNull {
                    // getUriForFile throws if no provider with this authority is configured to
                    // cover the file, and that ends in the catch below.
                    val path = activity.packageName + ".provider"
                    FileProvider.getUriForFile(activity, path, File(it.path))
                }

                uris.forEachIndexed { index, uri ->
                    Log.w("share", "${index+1}. $uri")
                }

                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND_MULTIPLE
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    // Lets the receiving app read the content URIs of the shared files.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    type = "*/*"
                }

                activity.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Files"
                    )
                )
            } catch (e: Exception) {
                Log.w("share", "Files.share fail with error ${e.localizedMessage}")
            }
        }
    }
}
