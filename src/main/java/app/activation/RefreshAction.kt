package app.activation

import ru.talvomex.mmrs.setSignalValueDefault

/** Посылает сигнал [AppConstants.REFRESH_SIGNAL] */
object RefreshAction : () -> Unit { override fun invoke() {
    setSignalValueDefault(AppConstants.REFRESH_SIGNAL)
} }
