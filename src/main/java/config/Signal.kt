package config

import ru.talvomex.mmrs.SIGNAL_ON_ALL_MARKERS_LOST
import ru.talvomex.mmrs.SIGNAL_ON_MARKER_IN

/**
 * Signals the company-profile push message listens to.
 */
object Signal {
    /** A marker came into view: may schedule the push (map with the VideoRenderer). */
    val PUSH_MESSAGE_UPDATE = SIGNAL_ON_MARKER_IN
    /** Every marker is lost: the scheduled push job is cancelled. */
    val PUSH_MESSAGE_HIDE = SIGNAL_ON_ALL_MARKERS_LOST
    /** A marker video ended: the "after_video" push is shown (map with the GarreTixVideo). */
    const val PUSH_MESSAGE_SHOW = "VIDEO_END"
}
