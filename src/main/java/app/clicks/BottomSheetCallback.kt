package app.clicks

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import common.Signals
import ru.talvomex.katalog.photographers.PhotographerSheetFragment
import ru.talvomex.mmrs.postValue

/**
 * Follows the rubric sheet: the dialog fades with the slide, and once the user has swiped a shown
 * sheet away the sheet is closed.
 */
class BottomSheetCallback(private val dialogView: View?, private val fragment: PhotographerSheetFragment) :
    BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN && fragment.pendingState == -1) {
            Signals.progressText.postValue(fragment.shownData)
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
