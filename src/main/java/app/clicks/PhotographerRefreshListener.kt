/*
 * On swipe-to-refresh, loads the promo list for the localized language on a background thread. The
 * task posts its result into a fresh LiveData, which hands it to PhotographerDataLoadedHandler
 * within the activity's lifecycle.
 */
package app.clicks

import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.thread.CallbackThread
import photographers.api.PromoList
import photographers.api.PromoLoadTask
import ru.talvomex.katalog.photographers.FunctionObserver
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.mmrs.getLocalizedString

class PhotographerRefreshListener(private val activity: PhotographersActivity) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            val sl = getLocalizedString("lang")
            // A new LiveData is created for each refresh, and it is observed with the activity as
            // lifecycle owner.
            val liveData = MutableLiveData<PromoList>()
            val promoTask = PromoLoadTask(
                sl,
                liveData
            )
            val promoThread = CallbackThread(promoTask)
            promoThread.start()
            // Observing after the thread starts still works, because LiveData delivers its latest
            // value to a newly active observer.
            liveData.observe(activity, FunctionObserver(
                 PhotographerDataLoadedHandler(activity))
            )
    }
}
