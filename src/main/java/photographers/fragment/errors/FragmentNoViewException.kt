/*
 * FragmentException subtype with no added members, told apart only by type.
 */
package photographers.fragment.errors

import androidx.fragment.app.Fragment

class FragmentNoViewException(fragment: Fragment, message: String?) : FragmentException(fragment, message)
