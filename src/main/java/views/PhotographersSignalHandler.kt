/*
 * The observed value is routed to one of three fragment actions by the kind fixed at construction.
 * Kind 0 puts the rubric sheet under "TAG_RUBRIC_FRAGMENT", and kind 1 reads that sheet back by
 * the same tag. Kinds 1 and 2 add their forms to the back stack and blur the catalog;
 * FragmentBackStackListener hides the blur again once the back stack is empty.
 */
package views

import androidx.lifecycle.Observer
import android.view.View
import app.clicks.CatalogClickListener
import app.clicks.DeferredUiAction
import app.clicks.PhotographerStateSetter
import app.clicks.RubricStateSetter
import photographers.api.ResponseRubricMeta
import ru.talvomex.katalog.photographers.PhotographerSheetFragment
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.R

/**
 * kind 0: a rubric cell was tapped, show its sheet; 1: open the ticket form for the rubric shown
 * last; 2: open the report form.
 */
class PhotographersSignalHandler(private val activity: PhotographersActivity, private val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        val manager = activity.supportFragmentManager
        when (kind) {
            0 -> {
                // A value that is not a ResponseRubricMeta makes this signal do nothing.
                val rubricMeta = value as? ResponseRubricMeta ?: return
                val sheet = PhotographerSheetFragment()
                PhotographerStateSetter(rubricMeta).invoke(sheet)
                // replace leaves only one sheet in the container, and commitNow runs
                // synchronously, so sheet.view can be looked up on the next lines.
                manager.beginTransaction()
                    .replace(R.id.photographers_sheet_container, sheet, "TAG_RUBRIC_FRAGMENT")
                    .commitNow()
                // If the sheet has no view, the cell button gets no listener.
                sheet.view?.findViewById<View>(R.id.order_this_cell)?.setOnClickListener(CatalogClickListener(1))
                // The deferred action runs on the main thread 150 ms after the sheet is committed.
                activity.window.decorView.postDelayed(DeferredUiAction(2, sheet), 150)
            }
            1 -> {
                // The cast yields null when no sheet is shown under the tag; an empty
                // ResponseRubricMeta is then used instead.
                val sheet = manager.findFragmentByTag("TAG_RUBRIC_FRAGMENT") as? PhotographerSheetFragment
                val ticket = TicketFragment()
                RubricStateSetter(sheet?.shownData ?: ResponseRubricMeta()).invoke(ticket)
                // The form is added over the catalog, not swapped in, and back-stacked, so Back
                // pops it with the same slide animations; commit runs later, not immediately.
                manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left)
                    .add(R.id.photographers_form_container, ticket, "TAG_RUBRIC_ORDER_FRAGMENT")
                    .addToBackStack("TAG_RUBRIC_ORDER_FRAGMENT")
                    .commit()
                activity.animateBlur()
            }
            else -> {
                // Any kind other than 0 and 1 lands here: the same form transaction as kind 1, but
                // carrying no rubric state.
                manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_left)
                    .add(R.id.photographers_form_container, ReportAProblemFragment(), "TAG_REPORTAPROBLEM_FRAGMENT")
                    .addToBackStack("TAG_REPORTAPROBLEM_FRAGMENT")
                    .commit()
                activity.animateBlur()
            }
        }
    }
}
