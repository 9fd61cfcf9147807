package common

import ru.talvomex.mmrs.SIGNAL_ON_CLOSE_RUBRIC
import ru.talvomex.mmrs.SIGNAL_ON_CLOSE_RUBRIC_ORDER
import ru.talvomex.mmrs.SIGNAL_ON_GALLERY_TAP
import ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_APPEAR
import ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_DISAPPEAR
import ru.talvomex.mmrs.SIGNAL_ON_REPORT_A_PROBLEM_CLOSE_CLICK
import ru.talvomex.mmrs.SIGNAL_ON_REQUEST_SUCCESS_OK_TAP
import ru.talvomex.mmrs.SIGNAL_REPORT_A_PROBLEM_CLICK
import ru.talvomex.mmrs.SIGNAL_REPORT_A_PROBLEM_SUCCCESS
import ru.talvomex.mmrs.SIGNAL_RUBRIC_CLICK
import ru.talvomex.mmrs.SIGNAL_RUBRIC_SUBMIT_CLICK

/**
 * Signal keys the catalog screen listens to. Each is the same string its sender posts.
 */
object Signals {
    /** A rubric cell was tapped (payload: the cell's ResponseRubricMeta): open the rubric sheet. */
    val pendingToggle = SIGNAL_RUBRIC_CLICK
    /** "Order a shoot" was tapped: open the ticket form. */
    val pendingState = SIGNAL_RUBRIC_SUBMIT_CLICK
    /** The rubric sheet is to be closed. */
    val progressText = SIGNAL_ON_CLOSE_RUBRIC
    /** The ticket form is to be closed. */
    val progressDisabled = SIGNAL_ON_CLOSE_RUBRIC_ORDER
    /** The report form's cancel was tapped. */
    val progressBack = SIGNAL_ON_REPORT_A_PROBLEM_CLOSE_CLICK
    /** "Report a problem" was tapped: open the report form. */
    val progressError = SIGNAL_REPORT_A_PROBLEM_CLICK
    /** OK on a ticket's success state. */
    val progressMessage = SIGNAL_ON_REQUEST_SUCCESS_OK_TAP
    /** The report was sent. */
    val progressButtonDisabled = SIGNAL_REPORT_A_PROBLEM_SUCCCESS
    val blurShow = SIGNAL_ON_MODAL_WILL_APPEAR
    val backPressed = SIGNAL_ON_MODAL_WILL_DISAPPEAR
    val menuClick = SIGNAL_ON_GALLERY_TAP
    const val photographersLoaded = "PHOTOGRAPHERS_LOADED"
    const val photographersState = "PHOTOGRAPHERS_STATE"
    const val photographersActive = "active"
}
