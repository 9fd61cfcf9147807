package cn.garretix.engine.recorder;

import android.Manifest;
import android.app.Activity;

public final class RecorderPermissions
{
    /**
     * Whether the microphone permission needs an explanation before it is requested again (API 23+).
     */
    public static boolean shouldShowAudioRationale(Activity context)
    {
        return context.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }
}
