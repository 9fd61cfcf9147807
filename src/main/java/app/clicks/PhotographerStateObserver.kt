/*
 * Observer whose action depends on kind, and the payload's type must match that kind. Kind 0
 * removes the rubric order fragment and clears the back stack. Kind 1 removes the report-a-problem
 * fragment, clears the back stack and hides the keyboard. Any other kind refreshes a
 * ReportAProblemFragment's submit state and its bindings.
 */
package app.clicks

import androidx.lifecycle.Observer
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.mmrs.FRAGMENT_CLEAR_BACK_STACK
import ru.talvomex.mmrs.hideKeyboard

class PhotographerStateObserver(private val kind: Int, private val payload: Any) : Observer<Any> {
    override fun onChanged(event: Any) {
        when (kind) {
            0 -> {
                val a = payload as PhotographersActivity
                PhotographerFragmentHelper.removeFragment("TAG_RUBRIC_ORDER_FRAGMENT", a)
                a.FRAGMENT_CLEAR_BACK_STACK()
            }
            1 -> {
                val a = payload as PhotographersActivity
                PhotographerFragmentHelper.removeFragment("TAG_REPORTAPROBLEM_FRAGMENT", a)
                a.FRAGMENT_CLEAR_BACK_STACK()
                a.hideKeyboard()
            }
            else -> {
                val f = payload as ReportAProblemFragment
                val email = event as String
                f.viewModel.updateSubmitEnabled()
                f.binding.invalidateAll()
                // Applies the invalidated bindings right away instead of on the next frame.
                f.binding.executePendingBindings()
            }
        }
    }
}
