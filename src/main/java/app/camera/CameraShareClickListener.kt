/*
 * Handles two camera buttons, chosen by action. Action 0 records video: in the instant app it only
 * reports an event and posts a signal to open the material screen. Otherwise it starts recording
 * once storage and audio permissions are granted, or asks for them. Any other action shares or
 * opens the samples link and then moves the material state one step through a three-state cycle.
 */
package app.camera

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.util.Log
import android.view.View
import android.widget.Toast
import app.activation.AppConstants
import app.camera2.MaterialState
import cn.garretix.engine.CompatHelper
import cn.garretix.engine.recorder.RecorderPermissions
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CameraShareClickListener(
@JvmField val activity: CameraActivity,
@JvmField val action: Int
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                if (activity.isInstantApp) {
                    AppConstants.INSTANT_RECORD_EVENT.reportEvent()
                    AppConstants.SIGNAL_OPEN_PRODUCT_MATERIAL_UI.postValue()
                } else {
                    // Recording starts only when both permissions are already granted. If either
                    // is missing, both are requested together.
                    val writeOK = ContextCompat.checkSelfPermission(
                        activity, permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    val audioOK = ContextCompat.checkSelfPermission(
                        activity, permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED

                    if (writeOK && audioOK) {
                        Log.w(
                            "CameraAR-ac",
                            "snapshot_bt.setOnClickListener WRITE_EXTERNAL_STORAGE = granted, RECORD_AUDIO = granted"
                        )
                        activity.toggleVideoRecording()
                    } else {
                        val permissions = arrayOf(
                            permission.WRITE_EXTERNAL_STORAGE, permission.RECORD_AUDIO
                        )

                        // Both branches send the same request with AppConstants.requestCode, so
                        // the rationale check does not change what happens. The answer arrives
                        // through the activity's permission result callback.
                        if (SDK_INT >= M && (CompatHelper.shouldShowStorageRationale(activity) || RecorderPermissions.shouldShowAudioRationale(
                                activity
                            ))
                        ) {
                            val executerRequest = AppConstants.requestCode
                            ActivityCompat.requestPermissions(activity, permissions, executerRequest)
                        } else {
                            val executerRequest = AppConstants.requestCode
                            ActivityCompat.requestPermissions(
                                activity, permissions, executerRequest
                            )
                        }
                    }
                }
            }
            else -> {
                val url = getLocalizedString("samples_url")
                val title = getLocalizedString("scanning_qr_share_title")
                val subject = getLocalizedString("scanning_qr_share_subject")
                // Inside apply the receiver is the Intent, so action here sets the intent's
                // action, not this listener's val.
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                    putExtra(Intent.EXTRA_TEXT, url)
                    type = "text/plain"
                }
                AppConstants.SHARE_SAMPLES_EVENT.reportEvent()
                // A localized value that parses to a nonzero integer opens the URL directly. A
                // value that is zero or not a number shows the share chooser instead.
                val redirect = getLocalizedString("use_materials_redirect").toIntOrNull()
                if (redirect != null && redirect != 0) {
                    url.openLink(activity)
                } else {
                    // Any exception from starting the chooser, such as no matching activity, is
                    // turned into a long toast.
                    try {
                        activity.startActivity(Intent.createChooser(sendIntent, title))
                    } catch (ex: Exception) {
                        Toast.makeText(activity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                    }
                }
                val cameraActivity = activity
                // Unlike the report listener's toggle, this steps DEFAULT to SEND_MATERIAL to
                // TRACK_MATERIAL and back to DEFAULT. It runs after every share, whichever path
                // was taken.
                when (cameraActivity.materialStateHolder.state) {
                    MaterialState.DEFAULT -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.SEND_MATERIAL)
                    }

                    MaterialState.SEND_MATERIAL -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.TRACK_MATERIAL)
                    }

                    MaterialState.TRACK_MATERIAL -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.DEFAULT)
                    }
                }
            }
        }
    }
}
