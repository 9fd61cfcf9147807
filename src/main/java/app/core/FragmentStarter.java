/*
 * Pending action that, when executed, starts the stored intent for a result from the stored
 * FragmentHost with request code 2. A null intent makes it do nothing.
 */
package app.core;

import android.content.Intent;

import client.FragmentHost;

public final class FragmentStarter extends PendingAction {

    public final Intent intent;

    public final FragmentHost fragment;


    public FragmentStarter(Intent intent, FragmentHost fragment) {
        this.intent = intent;
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        Intent intent = this.intent;
        if (intent != null) {
            this.fragment.startActivityForResult(intent, 2);
        }
    }
}
