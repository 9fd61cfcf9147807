/*
 * Shares the preview video: kind 0 calls shareVideo(2) and reports preview_video_share with social
 * instagram, and any other kind calls shareVideo(0) with social more.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.view.View
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment

class ShareClickListener(val fragment: PreviewVideoCaptureFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (this.kind == 0) {
            this.fragment.shareVideo(2)
            "preview_video_share".reportEvent(mapOf(Pair("social", "instagram")))
        } else {
            this.fragment.shareVideo(0)
            "preview_video_share".reportEvent(mapOf(Pair("social", "more")))
        }
    }
}
