/*
 * Copies TuningView values at indices 1 to 3, as floats, into slots 0 to 2 of the row that
 * VideoRenderer.tuningIndex selects.
 */
package app.camera

import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.view.TuningView

object TuningApplier : (TuningView) -> Unit {
    override fun invoke(tuning: TuningView): Unit {
        VideoRenderer.tuning[VideoRenderer.tuningIndex][0] = tuning.values[1].toFloat()
        VideoRenderer.tuning[VideoRenderer.tuningIndex][1] = tuning.values[2].toFloat()
        VideoRenderer.tuning[VideoRenderer.tuningIndex][2] = tuning.values[3].toFloat()
    }
}
