/*
 * Ends the whole process with status zero as soon as the dialog is cancelled.
 */
package app.activation;

import android.content.DialogInterface;

public final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        System.exit(0);
    }
}
