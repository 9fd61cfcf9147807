/*
 * Dialog button handler that shares the preview video with shareVideo(0), whatever button or index
 * triggered it.
 */
package app.camera

import android.content.DialogInterface
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment

class ShareDialogClickListener(val fragment: PreviewVideoCaptureFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        this.fragment.shareVideo(0)
    }
}
