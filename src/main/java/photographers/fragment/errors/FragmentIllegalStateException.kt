/*
 * FragmentException subtype with no added members, distinguished only by its class.
 */
package photographers.fragment.errors

import androidx.fragment.app.Fragment

class FragmentIllegalStateException(fragment: Fragment, message: String?) : FragmentException(fragment, message)
