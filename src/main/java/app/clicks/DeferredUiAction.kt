/*
 * Runnable whose action depends on kind, and the target's type must match that kind or the cast
 * throws. Kinds 0 and 1 both post the target view's tag to the cell-clicked signal. Any other kind
 * expands the target bottom sheet fragment.
 */
package app.clicks

import android.view.View
import app.activation.AppConstants
import ru.talvomex.katalog.photographers.PhotographerSheetFragment
import ru.talvomex.mmrs.postValue
import com.google.android.material.bottomsheet.BottomSheetBehavior

class DeferredUiAction(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val v = target as View
                AppConstants.SIGNAL_CELL_CLICKED.postValue(v.tag)
            }
            1 -> {
                val v = target as View
                AppConstants.SIGNAL_CELL_CLICKED.postValue(v.tag)
            }
            else -> {
                val sheet = target as PhotographerSheetFragment
                PhotographerSheetFragment.DEFAULT_POSITION
                // If bottomSheetBehavior is null, the assignment is skipped and the sheet stays as
                // it is.
                sheet.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
