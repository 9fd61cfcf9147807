/*
 * Handles the submit tap on either form screen: hides the keyboard, gathers fields from the
 * fragment's view model into a request, sends it and observes the returned LiveData with the given
 * lifecycle owner, so response handling is bound to that owner's lifecycle. type 0 submits a
 * report-a-problem request, any other value a ticket; the fragment must be of the matching class
 * or the cast throws.
 */
package photographers.listeners

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.activation.AppConstants
import app.clicks.PhotographerFragmentHelper
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.reportaproblem.api.ReportAProblemAPI
import ru.talvomex.katalog.photographers.reportaproblem.api.ReportAProblemAPIRequest
import ru.talvomex.katalog.photographers.ticket.API.TicketAPI
import ru.talvomex.katalog.photographers.ticket.API.TicketAPIRequest
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.MyApp
import ru.talvomex.katalog.photographers.reportaproblem.LiveDataObserver
import ru.talvomex.katalog.photographers.reportaproblem.ResponseHandler
import ru.talvomex.mmrs.getOrderIds
import ru.talvomex.mmrs.hideKeyboard
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import ticket.ui.TicketObserver

class SubmitClickListener(
  private val activity: Activity,
  private val fragment: Fragment,
  private val owner: LifecycleOwner,
  private val type: Int
) : View.OnClickListener {

  override fun onClick(view: View?) {
    fun onSubmitReportClicked(fragment: ReportAProblemFragment) {
      activity.hideKeyboard()
      AppConstants.REPORT_PROBLEM_SUBMIT_EVENT.postValue()
      val viewModel = fragment.viewModel
      // last of the distinct order ids of the current activity, or "" when there is none
      val currentActivity = MyApp.currentActivity?.get()
      val orderID = if (currentActivity != null) {
        // toMutableSet drops duplicates keeping first-seen order, so [a, b, a] gives [a, b] and
        // the chosen id is b, not a.
        val orderIds = getOrderIds(currentActivity).toMutableSet().toList()
        if (orderIds.size > 0) orderIds[orderIds.size - 1] else ""
      } else {
        ""
      }
      val mmrsID = AppConstants.MMRS_ID_PREF_KEY.loadStringVar("0")
      val name = viewModel.name.value ?: ""
      val email = viewModel.email.value ?: ""
      val phone = viewModel.phone.value ?: ""
      // Null view-model values are sent as empty strings; city and message are not part of this
      // request.
      val request = ReportAProblemAPIRequest(name, email, phone, mmrsID, orderID)
      ReportAProblemAPI.submit(request).observe(
        owner,
        LiveDataObserver(ResponseHandler(fragment))
      )
    }

    // type 0 is the report-a-problem screen, any other value the ticket screen
    if (type == 0) onSubmitReportClicked(fragment as ReportAProblemFragment)
    else {
      fragment as TicketFragment
      fun onSubmitTicketClicked(submitClickListener: View.OnClickListener) {
        activity.hideKeyboard()
        // Inputs map crosswise onto the request: codeInput becomes phone_or_email, secondaryInput
        // user_name, numberInput message and nameInput city.
        val code = fragment.viewModel.codeInput.value ?: ""
        val name = fragment.viewModel.secondaryInput.value ?: ""
        val phone = fragment.viewModel.numberInput.value ?: ""
        val city = fragment.viewModel.nameInput.value ?: "Moscow"
        // A missing repository, meta or email all fall back to the same fixed address; rubric_id
        // below likewise gets the rubric title or "".
        val email = fragment.viewModel.repository?.let {
          (fragment.viewModel.repository?.meta?.email ?: "a@company.example")
        } ?: "a@company.example"
        val rubricName = fragment.viewModel.repository?.let {
          fragment.viewModel.repository?.rubric?.title ?: ""
        } ?: ""
        val ticketAPIRequest = TicketAPIRequest(
          user_name = name,
          message = phone,
          phone_or_email = code,
          city = city,
          target_email = email,
          rubric_id = rubricName
        )
        TicketAPI.submitTicket(ticketAPIRequest)
          .observe(owner, TicketObserver(fragment, 1))

        // Reported right after the request is started, before any response arrives; params are
        // null when ticketRepository is null.
        AppConstants.TICKET_SUBMIT_EVENT.reportEvent(
          fragment.ticketRepository?.let { PhotographerFragmentHelper.buildPhotographerParams(it) }
        )
      }

      onSubmitTicketClicked(this)
    }
  }

}
