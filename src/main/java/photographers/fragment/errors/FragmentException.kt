/*
 * Abstract runtime exception that carries the Fragment it concerns alongside its message.
 */
package photographers.fragment.errors

import androidx.fragment.app.Fragment

abstract class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(message)
