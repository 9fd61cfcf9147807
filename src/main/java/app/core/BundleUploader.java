/*
 * Serves three roles, chosen by the constructor, that share the untyped source and key fields. The
 * no-arg constructor builds a name-to-handler map plus a fallback handler for evaluate and
 * registerHandlers. The Context constructor keeps Resources and a package name for
 * getResourceString. The two-arg constructor supplies what a() and onUploadResponse cast source
 * to. Each method casts the fields to the type it needs, so it must be used on an instance built
 * by the matching constructor. onUploadResponse finishes a network upload: on success it deletes
 * the uploaded queue rows and may chain the next batch, and on failure it records times and bumps
 * retry counts.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import util.CollectionsUtil;
import upload.AppServices;
import upload.DatabaseHelper;
import upload.EventLogger;
import upload.StorageSettings;
import upload.UploadCallback;
import upload.UploadService;
import request.RequestBuilder;

public final class BundleUploader implements com.google.android.gms.internal.measurement.z_2, UploadCallback {

    /**
     * Its runtime type depends on the constructor: a HashMap from the no-arg one, Resources from
     * the Context one, or whatever the two-arg caller passes.
     */
    public final Object source;

    /**
     * Holds the fallback handler from the no-arg constructor, the resource package name from the
     * Context one, or the String given to the two-arg one.
     */
    public final Object key;

    public BundleUploader(Object source, String key) {
        this.source = source;
        this.key = key;
    }

    public BundleUploader() {
        this.source = new HashMap();
        this.key = new com.google.android.gms.internal.measurement.A_2();
        // Each registration puts the handler under every key derived from its list, and a later
        // registration that shares a key replaces the earlier handler. The order of these seven
        // calls therefore decides which handler wins on overlap.
        registerHandlers(new com.google.android.gms.internal.measurement.u_2(0));
        registerHandlers(new com.google.android.gms.internal.measurement.w_2(0));
        registerHandlers(new com.google.android.gms.internal.measurement.x_2(0));
        registerHandlers(new com.google.android.gms.internal.measurement.x_2(1));
        registerHandlers(new com.google.android.gms.internal.measurement.x_2(2));
        registerHandlers(new com.google.android.gms.internal.measurement.u_2(1));
        registerHandlers(new com.google.android.gms.internal.measurement.w_2(1));
    }

    public BundleUploader(Context context) {
        Preconditions.checkNotNull(context);
        this.source = context.getResources();
        // The package name comes from a fixed resource id, and getResourceString searches that
        // package.
        this.key = ((Resources) this.source).getResourcePackageName(2131820754);
    }

    // Dispatches a call expression to the handler registered under its name, or to the default handler.
    public com.google.android.gms.internal.measurement.p_2 evaluate(RequestBuilder requestBuilder, com.google.android.gms.internal.measurement.p_2 expression) {
        CollectionsUtil.requireNonNull(requestBuilder);
        if (expression instanceof com.google.android.gms.internal.measurement.q_2) {
            com.google.android.gms.internal.measurement.q_2 call = (com.google.android.gms.internal.measurement.q_2) expression;
            ArrayList<com.google.android.gms.internal.measurement.p_2> args = call.b;
            Map map = (Map) this.source;
            String str = call.a;
            return (map.containsKey(str) ? (com.google.android.gms.internal.measurement.v_2) map.get(str) : (com.google.android.gms.internal.measurement.A_2) this.key).a(str, requestBuilder, args);
        }
        // An expression that is not a q_2 call is returned unchanged, with no handler involved.
        return expression;
    }

    @Override
    public RequestBuilder a(com.google.android.gms.internal.measurement.p_2 value) {
        // Builds a child of the RequestBuilder held in source and binds the value under the key
        // string in that child, which is returned.
        RequestBuilder requestBuilder = ((RequestBuilder) this.source).createChild();
        requestBuilder.put((String) this.key, value);
        return requestBuilder;
    }

    public String getResourceString(String str) {
        Resources resources = (Resources) this.source;
        // getIdentifier returns 0 when the package has no string resource of that name, so this
        // method returns null rather than throwing.
        int identifier = resources.getIdentifier(str, "string", (String) this.key);
        if (identifier == 0) {
            return null;
        }
        return resources.getString(identifier);
    }

    public void registerHandlers(com.google.android.gms.internal.measurement.v_2 handler) {
        ArrayList<com.google.android.gms.internal.measurement.B_2> arrayList;
        arrayList = (ArrayList<com.google.android.gms.internal.measurement.B_2>) handler.a;
        // Keys are the decimal text of each entry's int. For example, an entry whose a is 7 is
        // stored under "7", which is the string evaluate looks up.
        for (com.google.android.gms.internal.measurement.B_2 entry : arrayList)  {
            ((Map) this.source).put(Integer.valueOf(entry.a).toString(), handler);
        }
    }

    @Override
    public void onUploadResponse(String str, int code, Throwable error, byte[] body, Map map) {
        UploadService uploadService = (UploadService) this.source;
        // Must run on the worker thread after initialization. Both checks come before any upload
        // state is touched.
        uploadService.getScheduler().checkOnWorkerThread();
        uploadService.checkInitialized();
        try {
            if (body == null) {
                // A null body is treated as empty, so the size logged on success is 0.
                body = new byte[0];
            }
            ArrayList arrayList = uploadService.pendingRowIds;
            Preconditions.checkNotNull(arrayList);
            // The pending ids are taken and cleared up front, so no path below leaves this batch
            // marked pending.
            uploadService.pendingRowIds = null;
            // Only a 200 or 204 with no error counts as success. Any other code, or an error
            // alongside a success code, falls through to the retry path.
            if (code == 200 || code == 204) {
                if (error == null) {
                    try {
                        uploadService.prefs.lastUploadTime.set(System.currentTimeMillis());
                        uploadService.prefs.lastFailureTime.set(0L);
                        uploadService.updateUploadSchedule();
                        uploadService.logger().verbose.log(Integer.valueOf(code), Integer.valueOf(body.length), "Successful upload. Got network response. code, size");
                        DatabaseHelper databaseHelper = uploadService.dbHelper;
                        UploadService.requireInitialized(databaseHelper);
                        databaseHelper.beginTransaction();
                        try {
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                Long l = (Long) it.next();
                                try {
                                    DatabaseHelper databaseHelper2 = uploadService.dbHelper;
                                    UploadService.requireInitialized(databaseHelper2);
                                    long longValue = l.longValue();
                                    databaseHelper2.checkOnWorkerThread();
                                    databaseHelper2.checkComponentInitialized();
                                    SQLiteDatabase database = databaseHelper2.getWritableDatabase();
                                    try {
                                        // Each id must delete exactly one queue row. Any other
                                        // count becomes an SQLiteException, which is logged and
                                        // rethrown.
                                        if (database.delete("queue", "rowid=?", new String[]{String.valueOf(longValue)}) != 1) {
                                            throw new SQLiteException("Deleted fewer rows from queue than expected");
                                        }
                                    } catch (SQLiteException e) {
                                        EventLogger logger = ((AppServices) databaseHelper2.services).logger;
                                        AppServices.requireInitialized(logger);
                                        logger.error.log(e, "Failed to delete a bundle in a queue table");
                                        throw e;
                                    }
                                } catch (SQLiteException e3) {
                                    // A failed delete is tolerated only for ids listed in
                                    // ignorableRowIds. Any other id leaves the loop before
                                    // setTransactionSuccessful, so the finally block ends the
                                    // transaction without it, and the error reaches the outer
                                    // catch.
                                    ArrayList arrayList2 = uploadService.ignorableRowIds;
                                    if (arrayList2 == null || !arrayList2.contains(l)) {
                                        throw e3;
                                    }
                                }
                            }
                            DatabaseHelper databaseHelper3 = uploadService.dbHelper;
                            UploadService.requireInitialized(databaseHelper3);
                            databaseHelper3.setTransactionSuccessful();
                        } finally {
                            DatabaseHelper databaseHelper4 = uploadService.dbHelper;
                            UploadService.requireInitialized(databaseHelper4);
                            databaseHelper4.endTransaction();
                        }
                        uploadService.ignorableRowIds = null;
                        StorageSettings storageSettings = uploadService.storageSettings;
                        UploadService.requireInitialized(storageSettings);
                        // While storage is ready and more rows are waiting, the next batch starts
                        // immediately. Otherwise the pending upload time is reset to -1 and the
                        // schedule is recomputed.
                        if (storageSettings.isReady() && uploadService.hasMoreToUpload()) {
                            uploadService.uploadNextBatch();
                        } else {
                            uploadService.pendingUploadTime = -1L;
                            uploadService.updateUploadSchedule();
                        }
                        // A fully completed success clears the disable timestamp, which re-enables
                        // uploads.
                        uploadService.uploadDisabledAt = 0L;
                        return;
                    } catch (SQLiteException e5) {
                        uploadService.logger().error.log(e5, "Database error while trying to delete uploaded bundles");
                        // A database error after a successful network upload disables uploading
                        // from this elapsedRealtime moment. This path returns before the retry
                        // counts are incremented.
                        uploadService.uploadDisabledAt = SystemClock.elapsedRealtime();
                        uploadService.logger().verbose.log(uploadService.uploadDisabledAt, "Disable upload, time");
                        return;
                    }
                }
            }
            uploadService.logger().verbose.log(Integer.valueOf(code), error, "Network upload failed. Will retry later. code, error");
            uploadService.prefs.lastFailureTime.set(System.currentTimeMillis());
            // A 503 or 429 also records a backoff time. Other failures record only the failure
            // time.
            if (code == 503 || code == 429) {
                uploadService.prefs.lastBackoffTime.set(System.currentTimeMillis());
            }
            DatabaseHelper databaseHelper5 = uploadService.dbHelper;
            UploadService.requireInitialized(databaseHelper5);
            // Every id in the batch gets its retry count incremented, including a 2xx code that
            // arrived with a non-null error.
            databaseHelper5.incrementRetryCount(arrayList);
            uploadService.updateUploadSchedule();
        } finally {
            // Runs on every exit from the try block, including early returns and exceptions, so
            // the uploading flag is cleared and finishUpload is called.
            uploadService.isUploading = false;
            uploadService.finishUpload();
        }
    }
}
