/*
 * On a view click, reports the positive-click event first, then posts Boolean.FALSE to the
 * activation signal with Lifecycle.State.STARTED.
 */
package app.activation;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class PositiveClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        MMRSExtensionsKt.reportEvent(AppConstants.POSITIVE_CLICK_EVENT);
        MMRSExtensionsKt.postValue(AppConstants.ACTIVATION_SIGNAL, Boolean.FALSE, Lifecycle.State.STARTED);
    }
}
