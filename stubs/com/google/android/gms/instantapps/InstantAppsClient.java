// Stand-in for Play Instant's InstantAppsClient (play-services-instantapps), which is not served.
// An installed app that never ran as an instant app has no instant-app data: the task completes
// with a null result.
package com.google.android.gms.instantapps;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InstantAppsClient {
    InstantAppsClient() {
    }

    public Task<ParcelFileDescriptor> getInstantAppData() {
        return Tasks.forResult(null);
    }
}
