/*
 * Handles a click on a configured button by resolving its link, and does nothing if the button,
 * its link or the resolved link is null or empty. Otherwise it reports a CUSTOM_BUTTON event with
 * the button's fields added to the marker's stat params, then opens the link.
 */
package app.ar.button

import android.util.Log
import cn.garretix.sdk.IGarreTixController
import ru.talvomex.mmrs.api.FlaerButtonModel
import ru.talvomex.mmrs.getStatParamsMarker
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.resolveLink

class CustomButtonAction(val button: FlaerButtonModel?, val host: MarkerOverlayView) :
    () -> Unit {

    override fun invoke() {
        // report custom button click
        Log.w("collider", "customButton is Clicked")
        // check link URL
        button?.link?.let { resolveLink(it) }?.let { link ->
            if (link.isNotEmpty()) {
                // prepare analytics
                host.data.getStatParamsMarker(0).toMutableMap().apply {
                    // Missing button fields are sent as empty strings.
                    this["flaer_bt_name"] = button?.name ?: ""
                    this["flaer_bt_link"] = button?.link ?: ""
                    this["flaer_bt_image"] = button?.image ?: ""
                    this["flaer_bt_size"] = button?.size ?: ""
                }.let {
                    host.clickEventName("CUSTOM_BUTTON").reportEvent(it)
                }
                // open the link
                IGarreTixController.sharedInstance
                    ?.ct?.let {
                        // The link opens only when sharedInstance and its ct are non-null, and the
                        // event is reported either way.
                        link.openLink(it)
                    }
            }
        }
    }
}
