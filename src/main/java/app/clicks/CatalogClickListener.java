package app.clicks;

import android.view.View;

import app.activation.AppConstants;
import ru.talvomex.mmrs.CameraArUtilsKt;

public final class CatalogClickListener implements View.OnClickListener {

    public final int screenType;

    public CatalogClickListener(int screenType) {
        this.screenType = screenType;
    }

    @Override
    public void onClick(View v) {

        // A value of 0 posts the catalog signal and any other value posts the order signal. Both
        // use a null payload and 3 as the last argument.
        switch (screenType) {
            case 0: {
                CameraArUtilsKt.postSignalEventDefault(AppConstants.CATALOG_SIGNAL, null, 3);
                return;
            }

            default: {
                int PHOTOGRAPHERS_BY_LOCATION = PhotographerOrderFragment.DEFAULT_MODE;
                CameraArUtilsKt.postSignalEventDefault(AppConstants.ORDER_SIGNAL, null, 3);
                return;
            }
        }
    }
}
