package app.camera.ui

import androidx.activity.ComponentActivity
import ru.talvomex.mmrs.CameraArUtilsKt

class OpenPhotographerLambda(val activity: ComponentActivity) : Function0<Unit> {
    override fun invoke()
    {
        // The link is resolved through getLocalizedString on every invocation.
        CameraArUtilsKt.openLink(
            activity,
            CameraArUtilsKt.getLocalizedString("photographer_url_appclips")
        )
    }
}
