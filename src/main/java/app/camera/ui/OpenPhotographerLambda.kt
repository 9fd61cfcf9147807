/*
 * Looks up the localized photographer_url_appclips string and opens it as a link from the given
 * activity.
 */
package app.camera.ui

import androidx.activity.ComponentActivity
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.openLink

class OpenPhotographerLambda(val activity: ComponentActivity) : Function0<Unit> {
    override fun invoke()
    {
        getLocalizedString("photographer_url_appclips").openLink(
            activity
        )
    }
}
