package photographers.listeners

import android.view.View
import common.Signals
import ru.talvomex.mmrs.postValue

/**
 * kind 0 is the report form's cancel: it asks the catalog to close the form. Any other kind
 * forwards the tap to [target] (the ticket form's submit button).
 */
class ButtonClickListener(private val target: View?, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> Signals.progressBack.postValue()
            else -> target?.performClick()
        }
    }
}
