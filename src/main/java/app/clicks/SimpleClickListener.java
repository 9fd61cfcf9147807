/*
 * Every tap posts the report signal with no payload through the shared postValue helper, passing
 * Lifecycle.State.STARTED.
 */
package app.clicks;

import android.view.View;

import app.activation.AppConstants;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class SimpleClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        MMRSExtensionsKt.postValue(AppConstants.REPORT_SIGNAL, null, androidx.lifecycle.Lifecycle.State.STARTED);
    }
}
