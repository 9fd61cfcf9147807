package app.clicks

import android.view.View
import app.activation.AppConstants
import ru.talvomex.katalog.photographers.PhotographerSheetFragment
import ru.talvomex.mmrs.postSignalEventDefault
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * kind 0 and 1 both post a cell-clicked signal with the view's tag. Any other kind expects a sheet
 * fragment.
 */
class DeferredUiAction(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val v = target as View
                postSignalEventDefault(AppConstants.SIGNAL_CELL_CLICKED, v.tag, 2)
            }
            1 -> {
                val v = target as View
                val x = RubricPreviewHolder.ZERO_VALUE
                postSignalEventDefault(AppConstants.SIGNAL_CELL_CLICKED, v.tag, 2)
            }
            else -> {
                val sheet = target as PhotographerSheetFragment
                PhotographerSheetFragment.DEFAULT_POSITION
                // A null behavior makes this a no-op.
                sheet.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
