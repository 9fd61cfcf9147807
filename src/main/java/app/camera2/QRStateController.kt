package app.camera2

import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

/**
 * Brings the camera screen up to date after an order finished downloading: the samples promo
 * follows the stored orders and the material hint goes back to DEFAULT.
 */
class QRStateController(private val activity: CameraActivity) {
    fun toggleState() {
        activity.updateEmptyState()
        activity.materialStateHolder.setState(MaterialState.DEFAULT)
    }
}
