/*
 * Lifecycle observer whose kind chooses how a change is applied to owner. Kind 0 hands the value
 * to a GarreTix44Controller, 1 fades a View in, 2 triggers a TriggerController, and 3 passes a
 * frame event to an ObjRenderer. Any other kind stores a ZodiacState in a ZodiakRenderer.
 */
package cn.garretix.sdk44

import android.view.View

import androidx.lifecycle.Observer

import app.activation.AppConstants

import app.camera.TriggerController
import app.camera.VisibilityRunnable2

import app.camera3.ZodiakRenderer

import app.zodiac.ZodiacState

import cn.garretix.sdk.VideoRenderer

import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

class SwitchObserver(val kind:Int, val owner: Any ) : Observer<Any> {
    override fun onChanged(test: Any) {
        // owner must match the type its kind expects, or the cast throws ClassCastException.
        when(kind){
            0 -> GarreTix44Controller.putFrameCount(owner as GarreTix44Controller , test)

            1 -> (owner as View).let { v ->
                v.clearAnimation()
                v.animate().setDuration(300L).alpha(1f).withStartAction(VisibilityRunnable2(v, 3))
            }
            2 -> (owner as TriggerController).let { tc ->
                val videoRenderer: VideoRenderer? =
                           if (test is Map<*, *>) {
                               (test as Map<*, *>)[AppConstants.rendererKey] as? VideoRenderer
                           } else {
                               (null)
                           }
                (videoRenderer?.data)?.also { indexModel -> tc.trigger(indexModel, videoRenderer.markerNameMd5 ?: return)}
            }
            3 -> ObjRenderer.onFrameEvent(owner as ObjRenderer, test)

            else ->
                (owner as ZodiakRenderer).also { zr ->
                    zr.zodiakState = test as ZodiacState
                    zr.contentDirty = true
                }
        }
    }
}
