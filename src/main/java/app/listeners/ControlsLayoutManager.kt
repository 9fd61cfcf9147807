package app.listeners

import android.view.View

/**
 * The three stacked control rows of a screen (faded together by ValueAnimationUpdater.ALPHA) and
 * the step their panel has reached (UiActionRunnable.CLOSE_PUSH_PROFILE advances it).
 */
class ControlsLayoutManager(var topView: View?, var middleView: View?, var bottomView: View?) {
    var progress = 0

    fun advanceProgress(steps: Int) {
        progress += steps
    }
}
