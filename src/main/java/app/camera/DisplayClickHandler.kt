package app.camera

import android.view.View
import androidx.lifecycle.Observer
import app.easing.EaseInterpolator
import app.easing.EaseType
import app.profiles.BaseApi
import app.profiles.CatalogLoader
import app.profiles.fetch
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings

class DisplayClickHandler(val target: DisplaySettings, val index: Int) : View.OnClickListener {
    override fun onClick(v: android.view.View) {
        // Index 0 hides the panel; any other index starts a catalog load.
        when(index){
            0 -> {
                target.panelView?.clearAnimation()
                // The view becomes GONE only after the 300 ms fade and shrink finish.
                target.panelView
                    ?.animate()
                    ?.setDuration(300)
                    ?.scaleX(0.9f)
                    ?.scaleY(0.9f)
                    ?.alpha(0f)
                    ?.setInterpolator(EaseInterpolator(EaseType.QUAD_IN))
                    ?.withEndAction { target.panelView?.visibility = View.GONE }
                // The job is cancelled and its reference cleared together while the target's lock
                // is held.
                target.settingsState?.let { job ->
                    synchronized(target) {
                        job.cancel(null)
                        target.settingsState = null
                    }
                }
            }

            else -> {
                val activity = target.requireActivity()
                val api: BaseApi = CatalogLoader(target.requireActivity())
                // The observer is registered before fetch and is tied to the activity lifecycle;
                // every click creates a new loader and a new observer.
                api.result.observe(activity, Observer(ProfileResultHandler(activity)))
                api.fetch()
            }
        }
    }
}
