/*
 * On a tap, opens the localized photographer catalog link in the current activity and reports a
 * click event tagged as coming from the catalog.
 */
package app.clicks;

import android.app.Activity;
import android.view.View;

import app.activation.AppConstants;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.MMRSExtensionsKt;
import ru.talvomex.mmrs.MyApp;

public final class PhotographerLinkClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        Activity activity;
        // Both the holder from getCurrentActivity() and the Activity from its get() must be
        // non-null. If either is null, the link is not opened and no event is reported.
        if (MyApp.Companion.getCurrentActivity() != null && (activity = (Activity) MyApp.Companion.getCurrentActivity().get()) != null) {
            MMRSExtensionsKt.openLink(CameraArUtilsKt.getLocalizedString("photographer_url_catalog"), activity);
            MMRSExtensionsKt.reportEvent(AppConstants.PHOTOGRAPHER_LINK_CLICK, MapsKt.mapOf(new Pair<>("from", "catalog")));
        }
    }
}
