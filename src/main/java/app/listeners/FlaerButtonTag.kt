package app.listeners

import ru.talvomex.mmrs.api.FlaerButtonModel
import ru.talvomex.mmrs.md5

/**
 * View tag of a custom marker button: the cell built in MarkerOverlayView.populateButtons and
 * looked up again in initButtons carry it, so it is derived from the button's own data.
 */
val FlaerButtonModel.tag: String?
    get() = ((name ?: "") + "_" + (link ?: "")).md5()
