/*
 * Ends the process with status zero on any dialog button click, but only once MyApp.instance is
 * set; otherwise the click does nothing.
 */
package app.activation;

import android.content.DialogInterface;

import ru.talvomex.mmrs.MyApp;

public final class ExitOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (MyApp.instance != null) {
            System.exit(0);
        }
    }
}
