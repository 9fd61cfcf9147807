/*
 * Same focus colouring as TextViewFocusColorListener: green_300 on focus, gray_500 on loss,
 * applied to the given label. type 0 routes through a local function taking the fragment cast to
 * ReportAProblemFragment; any other value casts to TicketFragment inline. Either cast throws
 * ClassCastException on a mismatched fragment, and requireContext throws when it is detached.
 */
package photographers.listeners

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.R

class TextViewFocusListener(
    private val textView: TextView,
    private val fragment: Fragment,
    private val type: Int
  ) :
  View.OnFocusChangeListener {

  override fun onFocusChange(view: View?, hasFocus: Boolean) {

    // Only the cast differs between the two branches; the colours set are identical.
    fun onFocusChanged(fragment: ReportAProblemFragment, hasFocus: Boolean){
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
      if (hasFocus) {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.green_300))
      } else {
        textView.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.gray_500))
      }
    }
  }

}
