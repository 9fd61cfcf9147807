package app.clicks;

import android.app.Activity;
import android.view.View;

import app.activation.AppConstants;
import ar.melsatia.Pair2;
import util.CollectionsUtil;
import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.MyApp;

public final class PhotographerLinkClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        Activity activity;
        // Without a current activity the click does nothing, and no event is reported. The event
        // is reported only after the link is opened.
        if (MyApp.currentActivity != null && (activity = (Activity) MyApp.currentActivity.get()) != null) {
            CameraArUtilsKt.openLink(activity, CameraArUtilsKt.getLocalizedString("photographer_url_catalog"));
            CameraArUtilsKt.reportEventWithData(AppConstants.PHOTOGRAPHER_LINK_CLICK, CollectionsUtil.mapOf(new Pair2<>("from", "catalog")));
        }
    }
}
