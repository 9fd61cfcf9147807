/*
 * Turns a tap into a signal with no payload. A screenType of 0 posts the catalog signal, and any
 * other value posts the order signal. Both go through the same postValue helper with
 * Lifecycle.State.STARTED.
 */
package app.clicks;

import android.view.View;

import app.activation.AppConstants;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class CatalogClickListener implements View.OnClickListener {

    /**
     * Read on every click, so the signal chosen is fixed at construction.
     */
    public final int screenType;

    public CatalogClickListener(int screenType) {
        this.screenType = screenType;
    }

    @Override
    public void onClick(View v) {

        switch (screenType) {
            case 0: {
                MMRSExtensionsKt.postValue(AppConstants.CATALOG_SIGNAL, null, androidx.lifecycle.Lifecycle.State.STARTED);
                return;
            }

            default: {
                MMRSExtensionsKt.postValue(AppConstants.ORDER_SIGNAL, null, androidx.lifecycle.Lifecycle.State.STARTED);
                return;
            }
        }
    }
}
