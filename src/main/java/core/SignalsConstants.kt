package core

import app.activation.AppConstants
import ru.talvomex.mmrs.SIGNAL_ALERT_WINDOW
import ru.talvomex.mmrs.SIGNAL_ON_CAMERA_TAP
import ru.talvomex.mmrs.SIGNAL_ON_CATALOG_TAP
import ru.talvomex.mmrs.SIGNAL_ON_GALLERY_TAP

/**
 * Signal keys the gallery screen listens to and sets. Each is the same string its sender posts.
 */
object SignalsConstants {
    /** Footer camera tap: open the camera. */
    val CAMERA_SIGNAL = SIGNAL_ON_CAMERA_TAP
    /** Footer catalog tap: open the photographers catalog. */
    val CATALOG_SIGNAL = SIGNAL_ON_CATALOG_TAP
    /** Dialog {title, message, forceUIThread, clickAction, autoCloseTime, cancelable}. */
    val DIALOG_SIGNAL = SIGNAL_ALERT_WINDOW
    /** Footer gallery tap: the gallery is already open, so it is ignored. */
    val EMPTY_SIGNAL = SIGNAL_ON_GALLERY_TAP
    /** Screen state set when a feature screen is created (the same pair OnboardingActivity sets). */
    const val STATE_SIGNAL = AppConstants.onboardingSignal
    const val STATE_FLAG = AppConstants.onboardingFlag
}
