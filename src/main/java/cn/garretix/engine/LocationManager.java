/*
 * Wraps the platform location service for native callers: it requests fine-location permission,
 * reports whether GPS is on, and streams GPS fixes to an IOnUpdated callback. requestPermissions
 * reports 0 or 2 plus an error text to onPermissionCallback. open starts a dedicated HandlerThread
 * whose looper receives the updates. The returned IClosable stops the updates and ends the thread.
 * thread_ is the shared state that allows only one open session per instance at a time.
 */
package cn.garretix.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

class LocationManager
{
    public LocationManager(Context context)
    {
        manager_ = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void requestPermissions(long ptr)
    {
        // Below API 23 the permission is granted at install, so success is reported directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Activity activity = (Activity) GarreTix.getInitializeActivity().get();
            if (activity == null)
            {
                onPermissionCallback(ptr, 2, "ContextMiss");
                return;
            }
            ArrayList<String> permissions = new ArrayList<>();
            // Only fine location is checked and requested; coarse location is never asked for
            // here.
            if (CompatHelper.checkLocationPermission(activity) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() == 0)
            {
                onPermissionCallback(ptr, 0, "");
                return;
            }

            PermissionFragment.PermissionCallback cb = new PermissionFragment.PermissionCallback()
            {
                @Override
                public void invoke(long ptr, int result, String error)
                {
                    onPermissionCallback(ptr, result, error);
                }
            };
            FragmentManager manager = activity.getFragmentManager();
            PermissionFragment fragment = PermissionFragment.newInstance(ptr, permissions.toArray(new String[0]), cb, manager);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(0, fragment);
            transaction.commit();
        } else
        {
            onPermissionCallback(ptr, 0, "");
        }
    }

    private static native void onPermissionCallback(long ptr, int result /* 0 allowed, 2 error */, String error);

    public interface IOnUpdated
    {
        void invoke(double latitude, double longitude, double altitude, double accuracy, double verticalAccuracy, boolean hasAltitude, boolean hasAccuracy, boolean hasVerticalAccuracy);
    }

    public interface IClosable
    {
        void close();
    }

    /**
     * The Java side only holds ptr; invoke itself is implemented natively.
     */
    public static class NativeOnUpdated implements IOnUpdated
    {

        @Override
        public native void invoke(double latitude, double longitude, double altitude, double accuracy, double verticalAccuracy, boolean hasAltitude, boolean hasAccuracy, boolean hasVerticalAccuracy);

        public long ptr;
    }

    /**
     * Returns null when a session is already open or when the update request throws. Otherwise it
     * returns an IClosable, which must be closed before open can succeed again. A missing grant
     * surfaces as an exception caught below.
     */
    @SuppressLint("MissingPermission")
    public IClosable open(IOnUpdated onUpdated)
    {
        if (thread_ != null)
        {
            return null;
        }
        LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // getVerticalAccuracyMeters and hasVerticalAccuracy exist only from API 26. Older
                // devices pass 0.0 with hasVerticalAccuracy false, marking that value as absent.
                if (Build.VERSION.SDK_INT >= 26)
                {
                    onUpdated.invoke(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), location.getVerticalAccuracyMeters(), location.hasAltitude(), location.hasAccuracy(), location.hasVerticalAccuracy());
                } else
                {
                    onUpdated.invoke(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), 0.0, location.hasAltitude(), location.hasAccuracy(), false);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {

            }

            @Override
            public void onProviderDisabled(String provider)
            {

            }
        };
        // Updates are delivered on this thread's looper, so onUpdated runs there rather than on
        // the caller's thread.
        thread_ = new HandlerThread("LocMgr");
        thread_.start();
        Looper looper = thread_.getLooper();
        try
        {
            // Asks for fixes with a minimum interval of 1000 ms and a 0 m minimum distance, so
            // updates still arrive while the device stands still.
            manager_.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0.0f, listener, looper);
        }
        catch (Exception e)
        {
            // On failure the thread is stopped and thread_ is cleared, so a later open can try
            // again.
            thread_.quitSafely();
            thread_ = null;
            return null;
        }
        return new IClosable()
        {
            @Override
            public void close()
            {
                // The listener is removed before the looper quits, so no new fixes are queued to a
                // thread that is ending. Clearing thread_ lets open succeed again.
                manager_.removeUpdates(listener);
                thread_.quitSafely();
                thread_ = null;
            }
        };
    }

    public boolean isAvailable()
    {
        // Reports whether the GPS provider is switched on, not whether permission is granted.
        return manager_.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    private android.location.LocationManager manager_;
    /**
     * Non-null only while a session is open; open, its failure path and close are the only
     * writers.
     */
    private HandlerThread thread_;
}
