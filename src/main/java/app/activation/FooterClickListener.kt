package app.activation

import android.app.Activity
import android.view.View
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent

/**
 * Click listener for the catalog footer button.
 * Reports the badge state and signals the footer event.
 */
class FooterClickListener(private val activity: Activity):View.OnClickListener{


    /**
     * The badge event and the footer signal are sent on every click. The Device_ID event is sent
     * only in release builds.
     */
    override fun onClick(view:View){

        //получение состояния бейджа
        val badgeState: Boolean =
            AppConstants.BADGE_PREF_KEY.loadBoolVar(false)
        AppConstants.BADGE_EVENT.reportEvent(
            mapOf("badge" to badgeState)
        )

        AppConstants.FOOTER_SIGNAL_EVENT.postValue()

        // Any build type other than RELEASE skips the Device_ID report.
        if (QrActivator.buildType == BuildType.RELEASE) {
            val id = activity.getAppDeviceId()
            "touch_button_catalog".reportEvent(
                mapOf("Device_ID" to id)
            )
        }
    }

}
