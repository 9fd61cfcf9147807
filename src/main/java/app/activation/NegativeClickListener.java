/*
 * On a view click, reports the negative-click event first, then posts the negative signal with a
 * null value and Lifecycle.State.STARTED.
 */
package app.activation;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class NegativeClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        MMRSExtensionsKt.reportEvent(AppConstants.NEGATIVE_CLICK_EVENT);
        MMRSExtensionsKt.postValue(AppConstants.NEGATIVE_SIGNAL, null, Lifecycle.State.STARTED);
    }
}
