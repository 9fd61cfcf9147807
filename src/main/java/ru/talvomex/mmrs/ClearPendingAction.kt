package ru.talvomex.mmrs

import app.activation.AppConstants

/**
 * Dismisses progress; used as the follow-up of the index parse error dialog.
 */
object ClearPendingAction: () -> Any {
    override operator fun invoke(): Any {
        setSignalValueDefault(AppConstants.SIGNAL_DISMISS_PROGRESS, null, null, 3)
        return Unit
    }
}
