/*
 * Handles a gallery signal in one of two ways, fixed at construction. Mode 0 builds a share link
 * for the posted item, reports a share event and opens a text share chooser. Any other mode brings
 * the camera activity to the front. Only sharing uses the observed value.
 */
package app.gallery.video

import android.content.Intent
import android.util.Log
import androidx.lifecycle.Observer
import api.model.IndexModel
import app.activation.AppConstants
import ru.talvomex.mmrs.getStatParamsQR
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.sign
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.gallery.GalleryActivity

class ShareOrCameraObserver(
    private val activity: GalleryActivity,
    private val mode: Int // 0 - share; otherwise open the camera
) : Observer<Any> {

    override fun onChanged(o: Any) {
        when(mode) {
            0 -> {
                Log.w("gallery", "SIGNAL_GALLERY_ITEM_SHARE_TAP params: $o")
                // Sharing stops silently when the value is not a map or when its data entry is not
                // an IndexModel.
                val m = o as? Map<String, Any?> ?: return

                val d = m["data"] as? IndexModel ?: return
                val c = AppConstants.APP_ID
                val config = json
                val code = d.meta.code
                val cloud = d.meta.cloud
                val pc = code.sign

                // The query holds the cloud value and a qr path of qrFirst, qrSecond and the code,
                // joined to code.sign by an underscore. For example, cloud=1, 12/34 and code abc
                // give cloud=1&qr=12/34/abc_ followed by the signature.
                val detailsStr = "cloud=$cloud&qr=${d.meta.qrFirst}/${d.meta.qrSecond}/${code}_$pc"
                val detailsUrl = "https://go.share-link.example?$detailsStr"

                val subject = getLocalizedString("share_live_photo") + " " + getLocalizedString("app_name")
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, detailsUrl)
                    type = "text/plain"
                }

                // The event is reported before the chooser opens, so it is counted even if the
                // user then cancels.
                AppConstants.SHARE_EVENT.reportEvent(d.getStatParamsQR(null, null) as Map<String, Any>)

                activity.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        subject
                    )
                )
            }
            else -> {
                val intentActivity = Intent().apply {
                    setClassName(activity, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                activity.startActivity(
                    intentActivity
                )
            }
        }
    }
}
