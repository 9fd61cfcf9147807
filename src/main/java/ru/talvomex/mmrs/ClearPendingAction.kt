/*
 * When called, fires the dismiss-progress signal and returns Unit.
 */
package ru.talvomex.mmrs

import app.activation.AppConstants

object ClearPendingAction: () -> Any {
    override operator fun invoke(): Any {
        AppConstants.SIGNAL_DISMISS_PROGRESS.setValue()
        return Unit
    }
}
