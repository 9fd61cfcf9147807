/*
 * Click listener for a DisplaySettings screen whose behaviour depends on index: 0 fades the view
 * out and cancels the screen's background job, and any other index loads the catalog and passes
 * its result to ProfileSyncLambda.
 */
package app.camera

import android.view.View
import androidx.lifecycle.Observer
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import app.profiles.CatalogLoader
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings

class DisplayClickHandler(val target: DisplaySettings, val index: Int) : View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when(index){
            0 -> {
                target.view?.clearAnimation()
                target.view
                    ?.animate()
                    ?.setDuration(300)
                    ?.scaleX(0.9f)
                    ?.scaleY(0.9f)
                    ?.alpha(0f)
                    ?.setInterpolator(EaseInterpolator(Ease.QUAD_IN))
                    ?.withEndAction { target.view?.visibility = View.GONE }
                target.backgroundJob?.let { job ->
                    synchronized(target) {
                        job.cancel(null)
                        target.backgroundJob = null
                    }
                }
            }

            else -> {
                val activity = target.requireActivity()
                val api = CatalogLoader(target.requireActivity())
                // Null results are skipped, and the observer is bound to the activity's lifecycle.
                api.result.observe(activity, Observer { it?.let(ProfileSyncLambda(activity)) })
                api.run()
            }
        }
    }
}
