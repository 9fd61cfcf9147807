package app.camera

import android.view.View

/**
 * The intro's start button (kind 0) and the "pick again" button of the controls step (kind 1):
 * both open the video picker, asking for the storage permission first when needed.
 */
class VideoClickListener(private val fragment: OjivaykaFragment, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.pickVideoIfPermitted()
    }
}
