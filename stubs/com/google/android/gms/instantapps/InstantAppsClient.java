// Stand-in for Play Instant's InstantAppsClient (play-services-instantapps), which is not served.
// An installed app that never ran as an instant app has no instant-app data: the task completes
// with a null result, unless a test supplies the data ZIP the instant app would have left.
package com.google.android.gms.instantapps;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class InstantAppsClient {
    private static File instantAppData;

    InstantAppsClient() {
    }

    /** Set by tests: the ZIP file that stands for the instant app's data; null for none. */
    public static synchronized void setInstantAppData(File zip) {
        instantAppData = zip;
    }

    public synchronized Task<ParcelFileDescriptor> getInstantAppData() {
        if (instantAppData == null) {
            return Tasks.forResult(null);
        }
        try {
            return Tasks.forResult(ParcelFileDescriptor.open(instantAppData, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (FileNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
