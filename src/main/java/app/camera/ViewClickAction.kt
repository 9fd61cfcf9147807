/*
 * Click callback that ignores its view and posts true to VIEW_CLICKED.
 */
package app.camera

import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

object ViewClickAction : (View) -> Unit {
    override fun invoke(it: View) {
        AppConstants.VIEW_CLICKED.postValue(true)

    }
}
