/*
 * Observes a String LiveData on either form screen and, on each change, refreshes submit state,
 * drops a shown input error once the view model reports the value valid, then re-runs the data
 * binding. kind fixes the fragment cast, layout id and validity flag; a mismatched kind makes the
 * cast throw ClassCastException.
 */
package photographers.listeners

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.ticket.CustomTextInputLayout
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.R

class ErrorClearingObserver(private val fragment: Fragment, private val view: View, private val kind: Int) :
    Observer<String> {
  override fun onChanged(s: String) {
    // kind 0 is the report-a-problem screen, any other value the ticket screen
    when (kind) {
      0 -> {
        fragment as ReportAProblemFragment
        // Runs first so phoneValid, which updateSubmitEnabled recomputes, matches the changed text
        // before it is read below.
        fragment.viewModel.updateSubmitEnabled()
        view.findViewById<CustomTextInputLayout>(R.id.textValue_rtp_email_layout)?.let { layout ->
          if (layout.error != null) {
            if (fragment.viewModel.phoneValid) {
              layout.error = null
              layout.isErrorEnabled = false
            }
          }
        }
        // invalidateAll then executePendingBindings makes the binding re-read the view model
        // immediately rather than on the next frame.
        fragment.binding.invalidateAll()
        fragment.binding.executePendingBindings()
      }

      else -> {
        fragment as TicketFragment
        fragment.viewModel.updateSubmitButtonState()
        view.findViewById<CustomTextInputLayout>(R.id.phoneInputLayout)?.let { layout ->

          if (layout.error != null) {
            if (fragment.viewModel.codeValid) {
              layout.error = null
              layout.isErrorEnabled = false
            }
          }

        }
        fragment.binding.invalidateAll()
        fragment.binding.executePendingBindings()
      }
    }

  }
}
