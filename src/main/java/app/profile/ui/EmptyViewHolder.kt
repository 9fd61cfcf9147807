/*
 * Wraps a view without overriding bind; its companion holds two zero constants.
 */
package app.profile.ui

import android.view.View

class EmptyViewHolder(view: View) : BaseProfileHolder(view) {
    companion object {
        const val DEFAULT_ID = 0
        const val DEFAULT_POSITION = 0
    }
}
