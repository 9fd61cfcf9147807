package ru.talvomex.mmrs

import app.activation.AppConstants
import app.activation.Callback

/**
 * Callback that signals to close the dialog with [handleId];
 * it equals any object whose hash code is [handleId]
 */
class DismissCallback(val handleId: Int): Callback {
    override fun call() {
        // Sends the dialog id to close under KEY_DIALOG_ID.
        AppConstants.SIGNAL_CLOSE_DIALOG.setValue(mapOf(AppConstants.KEY_DIALOG_ID to handleId))
    }

    override fun equals(other: Any?): Boolean {

        if (other == null) {
            return false
        }

        // Equality is by hash alone, so any object hashing to handleId counts as equal.
        return other.hashCode() == handleId
    }

    override fun hashCode(): Int {
        return handleId
    }
}
