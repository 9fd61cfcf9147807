/*
 * Shows or removes the demo InfoFragment in the camera activity's modal container, and reports
 * matching open and close analytics events. run() looks up the fragment tagged "demo" once, then
 * takes one of three paths: update an existing fragment, add a new one, or remove it.
 */
package app.camera

import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.reportEvent
import android.os.Bundle
import android.view.View
import api.model.IndexModel
import app.activation.AppConstants
import ar.ui.InfoFragment
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.getAppDeviceId

class DemoFragmentTask(
    private val activity: CameraActivity,
    private val withFlag: Boolean,
    private val companyId: Int,
    private val id: Int,
    private val data: IndexModel
) : Runnable {

    override fun run() {
        val fragment = activity.supportFragmentManager.findFragmentByTag("demo")

        val arMap = data.arMap
        val hashValue = data.hash
        val categoryValue = data.meta.category

        // This parameter hides the constructor's withFlag. The open event is sent only when a new
        // fragment is added, and the close event only on removal, so updating a fragment already
        // on screen reports nothing. totalMarkers is 0 when arMap is null; a model with three
        // markers sends 3.
        fun sendDemoEvent(withFlag: Boolean) {
            val map = mapOf<String, Any>(
                "id" to id,
                "companyId" to companyId.toString(),
                "category" to categoryValue,
                "hash" to hashValue,
                "totalMarkers" to (if (arMap != null) arMap.size else 0),
                "device" to activity.getAppDeviceId()
            )
            if (withFlag) {
                AppConstants.DEMO_OPEN_EVENT.reportEvent(map)
            } else {
                AppConstants.DEMO_CLOSE_EVENT.reportEvent(map)
            }
        }

        // Once InfoFragment.wasShown is true, nothing is added; as when withFlag is false, an
        // existing fragment is removed instead.
        if (withFlag && !InfoFragment.wasShown) {
            if (fragment != null) {
                (fragment as? InfoFragment)?.param1 = companyId.toString()
            } else {
                val companyIdStr = companyId.toString()
                val newFragment = InfoFragment()
                val args = Bundle()
                args.putString("param1", companyIdStr)
                args.putString("param2", "")
                newFragment.arguments = args

                activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.modalContainer, newFragment, "demo")
                    .runOnCommit {
                        // runOnCommit runs after the transaction is applied, and the null checks
                        // skip the fade if the view does not exist yet. The close button starts
                        // invisible and fades in over 200 ms after a 300 ms delay.
                        newFragment.view?.findViewById<View>(R.id.instr_close)?.let { btn ->
                            btn.clearAnimation()
                            btn.alpha = 0f
                            btn.animate()
                                .alpha(1f)
                                .setDuration(200L)
                                .setStartDelay(300L)
                        }
                    }
                    .commit()

                sendDemoEvent(true)
            }
        } else if (fragment != null) {
            (fragment as? InfoFragment)?.hideButton()
            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .remove(fragment)
                .commit()
            sendDemoEvent(false)
        }
    }
}
