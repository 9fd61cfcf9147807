/*
 * Focus listener for a text input on either form screen: on losing focus it flags an invalid value
 * with a localized error, and on every focus change it colours a label green_300 when focused and
 * gray_500 when not. type 0 selects the report-a-problem fragment and its phoneValid, any other
 * value the ticket fragment and its codeValid; a mismatched fragment makes the cast throw.
 */
package photographers.listeners

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.ticket.CustomTextInputLayout
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString

class InputLayoutFocusListener(
  private val layout: CustomTextInputLayout,
  private val fragment: Fragment,
  private val textView: TextView,
  private val type: Int
) :
  View.OnFocusChangeListener {

  override fun onFocusChange(view: View?, hasFocus: Boolean) {

    fun onFocusChanged(fragment: ReportAProblemFragment, hasFocus: Boolean){
      // An error already shown is left as is, so refocusing does not remove it;
      // ErrorClearingObserver can clear it once the value turns valid.
      if (layout.error == null) {
        if (!hasFocus) {
          // phoneValid is not recomputed here, so it holds whatever updateSubmitEnabled last set.
          if (!fragment.viewModel.phoneValid) {
            layout.error = getLocalizedString("not_like_phone")
          }
        }
      }
      if (hasFocus) {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.green_300))
      } else {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.gray_500))
      }
    }

    // type 0 is the report-a-problem screen, any other value the ticket screen
    if (type == 0) onFocusChanged(fragment as ReportAProblemFragment, hasFocus)
    else
    {
      fragment as TicketFragment
      if (layout.error == null) {
        if (!hasFocus) {
          if (!fragment.viewModel.codeValid) {
            layout.error = getLocalizedString("not_like_phone")
          }
        }
      }
      if (hasFocus) {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.green_300))
      } else {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.gray_500))
      }
    }

  }
}
