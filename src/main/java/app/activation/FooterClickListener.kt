package app.activation

import android.app.Activity
import android.view.View
import ru.talvomex.mmrs.BuildConfig
import ru.talvomex.mmrs.getBoolPref
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.postSignalEventDefault
import ru.talvomex.mmrs.reportEventWithData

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
            getBoolPref(AppConstants.BADGE_PREF_KEY, false)
        reportEventWithData(
            AppConstants.BADGE_EVENT,
            mapOf("badge" to badgeState)
        )

        postSignalEventDefault(AppConstants.FOOTER_SIGNAL_EVENT)

        // Any build type other than RELEASE skips the Device_ID report.
        if (BuildConfig.buildType == BuildType.RELEASE) {
            val id = activity.getDeviceId()
            reportEventWithData(
                "touch_button_catalog",
                mapOf("Device_ID" to id)
            )
        }
    }

}
