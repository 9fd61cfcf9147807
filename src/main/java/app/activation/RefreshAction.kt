package app.activation

import ru.talvomex.mmrs.setValue

/** Посылает сигнал [AppConstants.REFRESH_SIGNAL] */
object RefreshAction : () -> Unit { override fun invoke() {
    // setValue is called with no argument, so no payload is passed from here.
    AppConstants.REFRESH_SIGNAL.setValue()
} }
