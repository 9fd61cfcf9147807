/*
 * Bridges camera frames and camera permission requests to native code, which is identified by long
 * pointers. InputFrameHandler forwards each InputFrame to a native handler along with a pointer
 * set beforehand. requestPermissions checks the camera permission and, if it is missing, asks for
 * it through a headless PermissionFragment. Either way, the outcome reaches native code through
 * onPermissionCallback.
 */
package cn.garretix.engine;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.garretix.FunctorOfVoidFromInputFrame;
import cn.garretix.InputFrame;

import java.util.ArrayList;

class CameraDeviceUtil
{

    public static class InputFrameHandler implements FunctorOfVoidFromInputFrame
    {
        private InputFrameHandler()
        {
        }

        @Override
        public void invoke(InputFrame inputFrame)
        {
            // The lock is held for the whole native call, so setRawPointer waits until that call
            // returns. A caller that swaps or clears the pointer therefore knows no frame is still
            // using the old one.
            synchronized (lock)
            {
                nativeInvoke(rawPointer, inputFrame);
            }
        }

        private static native void nativeInvoke(long p, InputFrame inputFrame);

        public void setRawPointer(long p)
        {
            synchronized (lock)
            {
                rawPointer = p;
            }
        }

        private long rawPointer = 0;
        private final Object lock = new Object();
    }

    public CameraDeviceUtil()
    {
    }

    public static void requestPermissions(long ptr)
    {
        // Runtime permissions exist only from API 23. Older versions grant them at install, so the
        // else branch reports success at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Activity activity = (Activity) GarreTix.getInitializeActivity().get();
            if (activity == null)
            {
                onPermissionCallback(ptr, 2, "ContextMiss");
                return;
            }
            ArrayList<String> permissions = new ArrayList<>();
            // Only a missing camera permission is added to the list. If it is already granted, the
            // list stays empty and success is reported without any prompt.
            if (CameraPermission.checkCameraPermission(activity) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(Manifest.permission.CAMERA);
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
            // Container id 0 adds the fragment without a view. It exists only to run the request
            // and return the result through cb.
            transaction.add(0, fragment);
            transaction.commit();
        } else
        {
            onPermissionCallback(ptr, 0, "");
        }
    }

    private static native void onPermissionCallback(long ptr, int result /* 0 allowed, 2 error */, String error);
}
