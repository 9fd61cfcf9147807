/*
 * Holds a weakly referenced video, a ready flag and an optional path; the weak reference does not
 * keep the video alive.
 */
package video

import cn.garretix.sdk.IARVideo
import java.lang.ref.WeakReference

class VideoTarget {
    var videoRef: WeakReference<IARVideo>? = null
    var ready: Boolean = false
    var path: String? = null
}
