package videohelp

import app.activation.AppConstants
import ru.talvomex.mmrs.loadStringVar

/**
 * The video-help time collector is marked died with the pref value "YES" once a recording starts.
 */
object VideoHelper {
    @JvmStatic
    val diedFlagSet: Boolean
        get() = AppConstants.VIDEO_HELP_COLLECTOR_DIED.loadStringVar("") == "YES"
}
