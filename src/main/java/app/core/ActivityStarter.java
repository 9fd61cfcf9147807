/*
 * Pending action that, when executed, starts the stored intent for a result from the stored
 * activity using request code 2. A null intent makes execute do nothing.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;

public final class ActivityStarter extends PendingAction {

    public final Intent intent;

    public final Activity activity;

    /**
     * Always 2, since the only constructor sets it. Any result handler has to match this code.
     */
    public final int requestCode;

    public ActivityStarter(Intent intent, Activity activity) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = 2;
    }

    @Override
    public void execute() {
        Intent intent = this.intent;
        if (intent != null) {
            this.activity.startActivityForResult(intent, this.requestCode);
        }
    }
}
