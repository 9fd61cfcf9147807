/*
 * Runs the AR camera screen: it builds the GL recording view on top of the tracking controller,
 * wires UI widgets and app-wide signals to listener objects, and handles permissions, video
 * recording and the activity lifecycle. onCreate prepares the window and defers the rest through
 * LocaleApi.prepare; the companion initialize performs the bulk of the setup, including observers,
 * controller lookup, QR delegate binding and the camera permission request. Recording flips flags
 * on the VideoRecorder under its lock and reports start and finish through named signals that
 * carry the output path. Two per-frame loops (video progress and the overlay lifetime) re-post
 * Choreographer callbacks until their guards stop them. onStop marks stopCalled so the next
 * onResume rebuilds the GL view and reloads markers.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import app.activation.AppConstants
import app.activation.BuildType
import ru.talvomex.mmrs.Menu
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import cameraui.ActionSignalObserver
import app.camera.CameraActivityObserver
import app.camera.CameraClickListener
import app.camera.CameraEventObserver
import app.camera.CameraFrameCallback
import app.camera.CameraLongClickListener
import app.camera.CameraModalObserver
import app.camera.CameraReportClickListener
import app.camera.CameraSeekListener
import app.camera.CameraShareClickListener
import app.camera.CameraSignalObserver
import app.camera.CameraUiSignalObserver
import app.camera.CheckedChangeListener
import app.camera.FlashToggleListener
import app.camera.FrameTickCallback
import app.camera.FullscreenClickListener
import app.camera.HeaderMenuObserver
import app.camera.MarkerLoader
import app.camera.OjivaykaFragment
import app.camera.SignalObserver
import app.camera.SignalObserver2
import app.camera.SplashExitListener
import app.camera.SwitchListener
import app.camera.TriggerController
import app.camera.TuningApplier
import app.camera.UiTaskRunnable
import app.camera.VideoPlayObserver
import app.camera.VideoPlayerObserver
import app.camera.VideoReadyObserver
import app.camera.ViewClickAction
import app.camera.ViewClickAction2
import app.camera.ViewSetupAction
import app.camera.VisibilityRunnable
import app.camera.VisibilityRunnable2
import app.camera.WindowFlagsSeekListener
import cn.garretix.engine.CameraPermission
import cn.garretix.sdk.EasyARX
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk44.SwitchObserver
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.listeners.ProfileClickListener
import locale.LocaleApi
import app.camera2.MaterialStateHolder
import app.camera2.QRStateController
import app.camera2.StateHint
import app.audio.VideoRecorder
import ru.talvomex.mmrs.allSubFiles
import ru.talvomex.mmrs.getDrawableByName
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getMemoryInfo
import ru.talvomex.mmrs.getNavigationBarHeight
import ru.talvomex.mmrs.getNewVideoFileStr
import ru.talvomex.mmrs.getSavedOrderIds
import ru.talvomex.mmrs.getStatusBarHeight
import ru.talvomex.mmrs.getVideoFilesDirectory
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.loadVar
import ru.talvomex.mmrs.observe
import ru.talvomex.mmrs.parentAndName
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.removeAllTmpVideoFiles
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveBoolVar
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.setValue
import ru.talvomex.mmrs.initUIFooter
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer
import ru.talvomex.mmrs.cameraeasyar2.material.abc3d
import ru.talvomex.mmrs.signal.LiveSignal
import ru.talvomex.mmrs.view.TuningView
import scene.GestureState
import mesh.ParseState
import video.VideoTarget
import videohelp.VideoHelper
import kotlinx.coroutines.Job
import app.activation.LongPressTouchListener
import java.io.File
import kotlin.jvm.internal.Ref
import java.lang.ref.WeakReference

/**
 * Hosts the QR activator through QrActivator.ActivityHost; a QrActivator holds this activity
 * through a WeakReference created in initialize.
 */
@Suppress("DEPRECATION")
class CameraActivity : NotificationPermissionActivity(), QrActivator.ActivityHost {
    init {
        System.nanoTime()
        ArrayList<Any>(60)
    }

    /**
     * The GL view that also records video; it is created from the controller in initialize or
     * onResume and re-parented into previewFrame on every resume after a stop.
     */
    var glView: VideoRecorder? = null
    /**
     * The QR activator bound to this activity; initialize reuses the controller's delegate only
     * when that delegate points back to this instance.
     */
    var qrDelegate: QrActivator? = null

    /**
     * Tracking controller obtained from EasyARX.processARController in initialize; it is stopped
     * in onStop and disposed in onDestroy.
     */
    var controller: IGarreTixController? = null

    /**
     * True from onPause until onResume; updateVideoProgress returns at once while it is set, which
     * also ends its frame loop.
     */
    var paused = true
    /**
     * Set in onStop and cleared by the next onResume, which uses it to decide whether the GL view
     * and markers must be rebuilt.
     */
    var stopCalled = false

    /**
     * Holds the video currently shown in the video frame; updateVideoProgress reads its weak
     * videoRef and its ready flag.
     */
    var videoHolder: VideoTarget? = null
    var stateHolder: Job? = null

    /**
     * When set, the next updateLifetimeVisibility call restarts the lifetime clock at zero, which
     * triggers the SHOW branch.
     */
    var resetLifetime = false
    var pendingFlags: Int = 0

    var touchStartX: Int = 0
    var touchStartY: Int = 0
    var touchLastX: Int = 0
    var touchLastY: Int = 0
    var touchMode: Int = 0
    var touchDistanceX: Int = 0
    var touchDistanceY: Int = 0
    var upY: Int = 0

    /**
     * Counter that supplies request codes for camera permission requests; each request takes the
     * current value and increments it, so codes start at 0.
     */
    var permissionRequestCode = 0

    /**
     * The UI is reported ready only after hidden has been cleared; onCreate, onResume after a stop
     * and initialize all set hidden back to true.
     */
    override fun isReadyForUi(): Boolean {
        return !hidden
    }

    override fun getActivator(): QrActivator? {
        return qrDelegate
    }

    /**
     * Guards the feedback hint so that it is animated in only once per showing and
     * hideFeedbackHint only animates it out when it is shown.
     */
    var feedbackHintShown = false

    /**
     * Activity-level recording flag; toggleVideoRecording reads it to choose between starting and
     * stopping, and onStop stops a recording that is still running.
     */
    var recording = false

    val qrStateController = QRStateController(this)
    val stateHint = StateHint(this)
    val materialStateHolder = MaterialStateHolder(stateHint)
    var stopRandomMarkerAlphaJob: Job? = null
    var isVideoPlayerDragging = false
    val triggerController = TriggerController(this)

    /**
     * While true, isReadyForUi returns false.
     */
    var hidden = true
    val viewCache = HashMap<String, View>()

    /**
     * Start time of the current lifetime window in milliseconds, reset only through resetLifetime.
     */
    var lifetimeStart = System.currentTimeMillis()
    /**
     * Duration in milliseconds after which the overlay is faded out by updateLifetimeVisibility.
     */
    val lifetimeLimit = 5000L
    /**
     * Starts one above the limit so the first frame neither hides nor shows: the HIDE branch needs
     * a previous value of at most 4999, and the SHOW branch needs a new value of exactly 0.
     */
    var lifetimeElapsed = lifetimeLimit + 1

    /**
     * Callbacks for pending permission requests keyed by request code; onRequestPermissionsResult
     * removes an entry as soon as its result arrives, so each callback is used at most once.
     */
    val permissionCallbacks = HashMap<Int, PermissionCallback>()

    /**
     * Path of the current or last recording; set when recording starts and posted with
     * VIDEO_RECORDER_FINISHED when the recorder reports that it has stopped.
     */
    var outputFile: String = ""

    /**
     * Makes the view fill its parent and extend under the status and navigation bars by using
     * negative top and bottom margins equal to those bar heights; it uses FrameLayout parameters,
     * while previewFrame in initialize gets CoordinatorLayout parameters.
     */
    fun applyLayoutMargins(view: View) {
        val statusHeight = this.getStatusBarHeight()
        val navBarHeight = this.getNavigationBarHeight()
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // For example, with a 24 px status bar and a 48 px navigation bar, the margins become (0,
        // -24, 0, -48), so the view spans 72 px more than its parent.
        layoutParams.setMargins(0, -statusHeight, 0, -navBarHeight)
        view.layoutParams = layoutParams
    }

    /**
     * Calls lostBehaviour on every renderer of the controller while holding the renderer list's
     * lock, the same lock onLowMemory uses, so the list is not changed during iteration.
     */
    fun notifyRenderersLost() {
        controller?.videoRenderers?.let { renderers ->
            synchronized(renderers) {
                renderers.forEach { it.lostBehaviour() }
            }
        }
    }

    /**
     * Result hooks for a permission request registered in permissionCallbacks: onFailure runs when
     * a result is denied, and onSuccess runs only when no result was denied.
     */
    interface PermissionCallback {
        fun onFailure()

        fun onSuccess()
    }

    /**
     * Stops recording in two layers: the activity flag is always cleared, and the recorder's flags
     * are changed only if a recorder exists and is currently recording.
     */
    fun stopVideoRecording() {
        Log.w(TAG, "--STOP--VIDEO--RECORDING-- 1")
        recording = false
        Log.w(TAG, "--STOP--VIDEO--RECORDING-- 2")

        // With no GL view there is no recorder to stop, so only the activity flag changes.
        val recorder = glView ?: return
        Log.w(TAG, "--STOP--VIDEO--RECORDING-- 3")

        // Run by the recorder once it has actually stopped; it announces the finished file so
        // observers of VIDEO_RECORDER_FINISHED can use outputFile.
        val onStop: () -> Unit = {
            Log.w(TAG, "--STOP--VIDEO--RECORDING-- 4")
            "VIDEO_RECORDER_FINISHED".postValue(outputFile)
            Log.w(TAG, "--STOP--VIDEO--RECORDING-- 5")
        }

        if (recorder.recording) {
            // The completion hook is installed before the recording flag is cleared under the
            // lock, so the recorder cannot finish without a hook to call.
            recorder.onStopComplete = onStop

            // The recorder's flags are changed under its own monitor, the same one
            // toggleVideoRecording uses when starting, so the two paths do not interleave;
            // justFinished marks the stop transition for the recorder.
            synchronized(recorder) {
                Log.w(TAG, "--STOP--VIDEO--RECORDING-- 3.2 ")
                recorder.recording = false
                recorder.justFinished = true
                Log.w(TAG, "--STOP--VIDEO--RECORDING-- 3.3 ")
            }

            // Cleared so that the next recording does not reuse this path; toggleVideoRecording
            // sets a fresh one before starting.
            recorder.predefinedOutputFile = null
        }
    }

    /**
     * Updates the playback seek bar once and then schedules a CameraFrameCallback for the next
     * frame; any early return (paused, no holder, a collected video reference, no seek bar, or an
     * exception) skips that scheduling and ends the loop.
     */
    fun updateVideoProgress() {
        if (paused) return
        val holder = videoHolder ?: return
        // The video is held weakly, so once it is garbage collected the progress loop stops.
        val video = holder.videoRef?.get() ?: return
        val progressBar = findViewById<SeekBar?>(R.id.progressBarFrame) ?: return

        // Locks the video so it is not disposed between the isDisposed check and the position
        // reads.
        synchronized(video) {
            if (!video.isDisposed()) {
                val currentPosition: Int
                val duration: Int
                // A failure while reading the position or duration returns without re-posting the
                // frame callback.
                try {
                    currentPosition = video.currentPosition()
                    duration = video.duration()
                } catch (e: Exception) {
                    return
                }
                // skip while the user is dragging the seek bar
                if (!holder.ready) {
                    // Both bars are expressed as percentages of the duration; for example, a
                    // position of 30000 ms in a 120000 ms video gives progress 25, and 60000 ms
                    // buffered gives a secondary progress of 50.
                    val total = duration.toFloat()
                    progressBar.progress = (currentPosition * 100f / total).toInt()
                    progressBar.secondaryProgress = (video.currentBufferedPosition() * 100f / total).toInt()
                }
            }
        }

        // Re-posted only after a successful pass, which keeps the updates at display frame rate
        // while playback is being shown.
        Choreographer.getInstance()?.postFrameCallback(CameraFrameCallback(this))
    }

    /**
     * Flips recording: if the activity flag is set it delegates to stopVideoRecording; otherwise
     * it prepares a new output file and arms the recorder.
     */
    fun toggleVideoRecording() {
        if (recording) {
            stopVideoRecording()
        } else {
            recording = true
            val recorder = glView ?: return
            "".removeAllTmpVideoFiles()
            // A new file path is generated for each recording and stored both in outputFile and as
            // the recorder's predefined output, after the earlier temporary video files have been
            // removed.
            val file = "video".getNewVideoFileStr()
            outputFile = file
            Log.w(TAG, "startVideoRecord() outputFile: \"$file\"")
            recorder.predefinedOutputFile = file

            // Stores the collector flag in preferences and the cookie only when VideoHelper has
            // not already set it, so repeated recordings do not write it again.
            if (!VideoHelper.diedFlagSet) {
                Log.w("CameraAR-vhtc", "setVideoHelpTimeCollectorIsDiedFlag(true)")
                saveStringPrefAndCookie(AppConstants.VIDEO_HELP_COLLECTOR_DIED, "YES", false)
            }

            // needPreparing asks the recorder to set up its encoder before it captures, and
            // justFinished is reset so a previous stop is not seen again; all three flags change
            // under the recorder lock used by stopVideoRecording.
            synchronized(recorder) {
                recorder.needPreparing = true
                recorder.recording = true
                recorder.justFinished = false
            }
            "VIDEO_RECORDER_STARTED".setValue(file)
            "CAPTURE_VIDEO_TAP".reportEvent()
        }
    }

    /**
     * Shows the empty promo only when no models are stored on disk, and hides it otherwise; it is
     * called from initialize and after each resume that follows a stop.
     */
    fun updateEmptyState() {
        val orders = this.readAllModelsOnDisc()
        findViewById<View?>(R.id.emptyPromo)?.visibility = if (orders.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Fades the overlay out once lifetimeLimit has passed since the last reset and fades it back
     * in when a reset happens after expiry, then posts a FrameTickCallback for the next frame; the
     * edge checks compare the previous and new elapsed values so each fade starts only once.
     */
    @SuppressLint("CutPasteId")
    fun updateLifetimeVisibility() {

        // The previous elapsed value has to be captured before any reset or recomputation, because
        // both branches compare it with the new value.
        val lifetimeOld = lifetimeElapsed
        val startMillis = System.currentTimeMillis()

        // A reset puts the start at the current time, so the elapsed value computed below comes
        // out as exactly 0.
        if (resetLifetime) {
            resetLifetime = false
            lifetimeElapsed = 0L
            lifetimeStart = startMillis
        }

        lifetimeElapsed = startMillis - lifetimeStart


        // Fires only when the limit is crossed: with old = 4990 and new = 5010 it hides; on the
        // next frame old = 5010 fails the first test, so the fade is not restarted.
        if (lifetimeOld + 1 <= lifetimeLimit && lifetimeLimit <= lifetimeElapsed) {
            Log.w(TAG, "visibility lifetime HIDE oldValue: $lifetimeOld, newValue: $lifetimeElapsed")
            val view = findViewById<View?>(R.id.lipsticss) ?: return
            view.clearAnimation()

            view.animate().apply {
                setDuration(300L)
                alpha(0f)
                withEndAction(VisibilityRunnable2(view, 2))
            }
        } else if (lifetimeOld > lifetimeLimit && lifetimeElapsed == 0L) {
            Log.w(TAG, "visibility lifetime SHOW oldValue: $lifetimeOld, newValue: 0")
            "\u041f\u0415\u0420\u0415\u041c\u041e\u0422\u041a\u0410".reportEvent()
            val view = findViewById<View?>(R.id.lipsticss) ?: return
            view.clearAnimation()

            view.animate().apply {
                setDuration(300L)
                alpha(1f)
                withStartAction(VisibilityRunnable(view, 0))
            }
        }

        // Posted whether or not a branch fired, and even when the overlay view is missing in
        // neither branch.
        Choreographer.getInstance()?.postFrameCallback(FrameTickCallback(this))
    }

    /**
     * Reports analytics for two request codes: 25 logs a sharing event that includes the result
     * intent's text form, and 341 logs the full-APK install prompt; other codes are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.w(TAG, "ACTIVITY onActivityResult() requestCode: $requestCode, resultCode: $resultCode, data: $data")

        if (requestCode == 25) {
            "SHARING_VIDEO_$data".reportEvent()
        } else if (requestCode == 341) {
            "INSTALL_FULL_APK_PROMPT".reportEvent()
        }
    }

    /**
     * Does only the early, synchronous setup; the main wiring is deferred to
     * CameraActivityDeferredAction through LocaleApi.prepare, and leftover video files are deleted
     * at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.w(TAG, "ACTIVITY onCreate (${getMemoryInfo()}) $this")
        // Set before super.onCreate so isReadyForUi reports not ready during the whole setup.
        hidden = true

        super.onCreate(savedInstanceState)

        // The system splash screen API exists only from API 31, so earlier versions skip the exit
        // listener.
        if (Build.VERSION.SDK_INT >= 31) {
            splashScreen.setOnExitAnimationListener(SplashExitListener())
        }

        Log.w(TAG, "displayMetrics.density: " + resources.displayMetrics.density)

        setContentView(R.layout.activity_camera)

        // The settings indicator is visible unless the saved settingsAnimation flag is false; it
        // defaults to true when nothing has been saved.
        findViewById<View?>(R.id.settingsIndicator)
            ?.visibility = if ("settingsAnimation".loadBoolVar(true)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Keeps the display on for as long as this window is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // A stored index selects the build type; an index outside the enum's range falls back to
        // RELEASE.
        QrActivator.buildType = BuildType.values().getOrNull(0.loadVar("debug"))
            ?: BuildType.RELEASE

        // Starts analytics only once per process and only when the application instance exists.
        if (!MyApp.metricaStarted && MyApp.instance != null) {
            MyApp.initMetrica()
        }

        LocaleApi.prepare(this, CameraActivityDeferredAction(this))

        Log.w(TAG, "ACTIVITY onCreate complete $this")

        "".getVideoFilesDirectory()
            ?.let { File(it).allSubFiles() }
            ?.forEach { file ->
                if ("video" in file.name) {
                    // Any file under the video directory whose name contains "video" is removed; a
                    // failed delete is logged and the loop continues with the next file.
                    try {
                        Log.w("files", "${file.parentAndName()} (${file.length().humanReadableByteCount()}) will be deleted")
                        file.delete()
                    } catch (e: Exception) {
                        Log.e("files", "cant delete file($file) $e")
                    }
                }
            }
    }

    /**
     * The controller is disposed after the superclass has finished destroying the activity; onStop
     * has already stopped it before this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "ACTIVITY onDestroy (${getMemoryInfo()}) $this")
        controller?.dispose()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.w(TAG, "ACTIVITY onDetachedFromWindow (${getMemoryInfo()}) $this")
    }

    /**
     * Frees memory by destroying 3D renderers whose textures are loaded and which are not fading;
     * renderers in other parse states, and fading ones, are kept.
     */
    public override fun onLowMemory() {
        super.onLowMemory()
        Log.e(TAG, "onLowMemory ${getMemoryInfo()}")
        // Iterates under the renderer list's lock so it cannot race with notifyRenderersLost or
        // with renderers being added.
        controller?.videoRenderers?.let { renderers ->
            synchronized(renderers) {
                (renderers.filter { it.tag === VideoRenderer.TAG.DDD })
                    .mapNotNull { it as? ObjRenderer }
                    .forEach { renderer ->
                        when (renderer.state) {
                            ParseState.TEXTURE_READY -> {
                                // A renderer with fadeFlag set is left alone, so an object that is
                                // fading in or out is not torn down mid-animation.
                                if (!renderer.fadeFlag) {
                                    renderer.destroy(null)
                                }
                            }
                            else -> { }
                        }
                    }
            }
        }
    }

    /**
     * Passes every new intent to the analytics payload handler when analytics exists.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.w(TAG, "ACTIVITY onNewIntent $intent")
        MyApp.metrica?.handlePayload(this, intent)
    }

    /**
     * Marks the activity paused, which stops the video progress loop, and announces that the video
     * frame closed and that rendering is paused before the UI task runs.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        // The activity travels in the payload under KEY_ACTIVITY; initialize observes
        // VIDEO_FRAME_CLOSED with a SignalObserver2 bound to the video frame view.
        AppConstants.VIDEO_FRAME_CLOSED.setValue(mapOf(AppConstants.KEY_ACTIVITY to this))
        AppConstants.RENDER_STATE.setValue(mapOf(AppConstants.KEY_PAUSED to true))
        Log.w(TAG, "ACTIVITY onPause (${getMemoryInfo()}) $this")
        runOnUiThread(UiTaskRunnable(0, this))
    }

    /**
     * Routes permission results in order: codes registered in permissionCallbacks go to their
     * callback; otherwise code 5 handles recording permissions and the fragment's own code handles
     * its storage permission; camera requests on API 33+ also trigger the notification permission
     * request.
     */
    @Deprecated(message = "Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.w("CameraAR-of", "onRequestPermissionsResult... requestCode: $requestCode")
        // A code found in permissionCallbacks always takes this branch, so the fixed code 5
        // reaches its own branch only when no callback is stored under 5.
        if (requestCode in permissionCallbacks) {
            Log.w("CameraAR-of", "onRequestPermissionsResult... permissionCallbacks.containsKey($requestCode):  YES")
            // The callback is fetched before its entry is removed, so a repeated result for the
            // same code falls through to the other branches.
            val callback = permissionCallbacks[requestCode]

            this.permissionCallbacks.remove(requestCode)

            var denied = false

            // Every non-granted result calls onFailure and marks the request denied; an empty
            // result array leaves denied false and leads to onSuccess.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    callback?.onFailure()
                    denied = true
                }
            }

            // onSuccess runs only when no result was denied.
            if (!denied && callback != null) {
                callback.onSuccess()
            }
        } else {
            Log.w("CameraAR-of", "onRequestPermissionsResult... permissionCallbacks.containsKey($requestCode):  NO")
            // Code 5 carries the recording permissions; when they are all granted, recording is
            // started through toggleVideoRecording.
            if (requestCode == 5) {
                // Starts false for an empty permission list, so an empty result never counts as
                // granted.
                var allGranted = permissions.isNotEmpty()

                val storageIndex = permissions.indexOf("android.permission.WRITE_EXTERNAL_STORAGE")

                permissions.forEachIndexed { index, _ ->
                    val result = if (index == storageIndex) {
                        // Above API 32 the storage write permission is counted as granted whatever
                        // its result was; below that, its real result is used.
                        if (Build.VERSION.SDK_INT > 32) {
                            PackageManager.PERMISSION_GRANTED
                        } else if (grantResults.size > index) {
                            grantResults[index]
                        } else {
                            -1
                        }
                    } else if (grantResults.size > index) {
                        grantResults[index]
                    } else {
                        -1
                    }
                    // A missing result (-1) or any denial makes allGranted false. For example,
                    // [RECORD_AUDIO, WRITE_EXTERNAL_STORAGE] with results [0, -1] is granted on
                    // API 33 but not on API 30.
                    allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED
                }

                val audioIndex = permissions.indexOf("android.permission.RECORD_AUDIO")

                // An instant app needs only the audio permission to start recording, and the
                // bounds check on audioIndex covers a missing or absent entry; otherwise every
                // permission has to be granted.
                if ((this.isInstantApp && audioIndex in grantResults.indices && grantResults[audioIndex] == PackageManager.PERMISSION_GRANTED)
                    || allGranted) {
                    Log.w(TAG, "onRequestPermissionsResult($requestCode) PERMISSIONS_GRANTED permissions: ${permissions.toList()}, ${grantResults.toList()}")
                    this.toggleVideoRecording()
                } else {
                    Log.w(TAG, "onRequestPermissionsResult($requestCode) PERMISSIONS_NOT_GRANTED permissions: ${permissions.toList()} grantResults: ${grantResults.toList()}")
                }
            }

            // Handles requests made with the fragment's request code; success requires the
            // fragment's storage permission to appear with a granted result, and other entries are
            // ignored.
            if (requestCode == OjivaykaFragment.permissionRequestCode) {
                Log.w("CameraAR-of", "onRequestPermissionsResult($requestCode)... CameraACtivity process permissions...")
                val requiredPermission = OjivaykaFragment.storagePermission

                var granted = false
                grantResults.forEachIndexed { index, result ->
                    if (permissions.getOrNull(index) == requiredPermission && result == PackageManager.PERMISSION_GRANTED) {
                        granted = true
                    }
                }

                if (granted) {
                    Log.w("CameraAR-of", "onRequestPermissionsResult($requestCode)... OjivaykaFragment permissions... SUCCESS")
                    OjivaykaFragment.onPermissionGranted?.invoke()
                } else {
                    Log.w("CameraAR-of", "onRequestPermissionsResult($requestCode)... OjivaykaFragment permissions... FAIL ")

                    // On failure each result is logged together with whether its permission
                    // matches the required one, before the denial hook runs.
                    grantResults.forEachIndexed { index, result ->
                        val permission = permissions.getOrNull(index)
                        val state = if (result == PackageManager.PERMISSION_GRANTED) " (GRANTED)" else " (DENIED)"
                        val comparison = if (permissions.getOrNull(index) == requiredPermission) "==" else "!="
                        Log.w(TAG, "onRequestPermissionsResult($requestCode)... grantResults[$index] = \"$permission\"$state $comparison \"$requiredPermission\"")
                    }

                    OjivaykaFragment.onPermissionDenied?.invoke()
                }
            }
        }

        // On API 33+ any request that included CAMERA is followed by a notification permission
        // request, whether it was granted or not and whichever branch handled it.
        if (Build.VERSION.SDK_INT >= 33 && permissions.indexOf("android.permission.CAMERA") >= 0) {
            NotificationPermissionActivity.requestNotificationPermission(this)
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Clears paused and, after a stop, re-attaches the GL view and reloads markers; it then pops
     * back to the TRIAL entry and starts a delayed coroutine for the feedback hint.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        Log.w(TAG, "ACTIVITY onResume (onStopCalled: $stopCalled) (${getMemoryInfo()}) $this")

        // Only a resume that follows onStop rebuilds the view; the first resume after creation
        // relies on initialize.
        if (stopCalled) {
            initUIFooter(arrayOf(Menu.CAMERA))

            stopCalled = false
            findViewById<View?>(R.id.title_bar)?.visibility = View.INVISIBLE

            Log.w(TAG, "addGLView")

            // The GL view is detached from any previous parent first, because addView throws when
            // a child already has a parent.
            val glViewParent: ViewParent? = glView?.parent
            (glViewParent as? ViewGroup)?.removeView(glView)

            // Creates the recorder only if none exists and a controller is available; without a
            // controller the block exits and no view is added.
            run addGlView@{
                if (glView == null) {
                    val currentController = controller ?: return@addGlView
                    glView = VideoRecorder(this, currentController)
                }

                // The -1 dimensions are MATCH_PARENT; the controller is then pointed back at this
                // activity and its scan animation flag is reset, and the sign view is raised above
                // the new GL view.
                findViewById<ViewGroup?>(R.id.previewFrame)?.addView(glView, ViewGroup.LayoutParams(-1, -1))
                controller?.ct = this
                controller?.scanAnimationStarted = false
                findViewById<View?>(R.id.sign)?.bringToFront()
            }

            hidden = true
            qrDelegate?.activatedIds?.clear()
            // Activated ids are cleared before a MarkerLoader is handed to the controller, the
            // same sequence initialize uses.
            controller?.addOnceICall(MarkerLoader(this))

            updateEmptyState()
        }

        // Flag 0 pops only the entries above the TRIAL back-stack entry and keeps TRIAL itself; if
        // no such entry exists, nothing is popped.
        supportFragmentManager.popBackStack("TRIAL", 0)

        lifecycleScope.launch {

            // The job belongs to lifecycleScope, so it is cancelled when the activity is
            // destroyed; the hint is checked one second after resume.
            delay(1000)

            if ("need_feedback_help".loadBoolVar(false)) {
                "need_feedback_help".saveBoolVar(false)

                // The saved flag is cleared before the hint is shown, so the request is consumed
                // even if the hint view is missing or already showing.
                if (!feedbackHintShown) {
                    feedbackHintShown = true

                    // The hint starts transparent and 50 px above its place, then slides down and
                    // fades in over 300 ms.
                    findViewById<View?>(R.id.feedbackHint)?.apply {
                        clearAnimation()
                        visibility = View.VISIBLE
                        alpha = 0f
                        translationY = -50f

                        animate()?.apply {
                            alpha(1f)
                            translationY(0f)
                            setDuration(300L)
                            setInterpolator(EaseInterpolator(Ease.QUART_OUT))
                        }
                    }
                }

            }

            // The hint is hidden 12 seconds after resume in total; hideFeedbackHint does nothing
            // if the hint was not shown.
            delay(11_000)
            hideFeedbackHint()
        }

    }

    /**
     * Stops the shared controller and this activity's controller, marks stopCalled for the next
     * onResume, detaches QR processing and ends any recording in progress.
     */
    override fun onStop() {
        Log.w(TAG, "ACTIVITY onStop (${getMemoryInfo()}) $this")
        super.onStop()

        IGarreTixController.sharedInstance?.stop()


        // The controller is stopped under its own lock, and a failure is logged without blocking
        // the rest of onStop.
        controller?.let {
            try {
                synchronized(it) {
                    it.stop()
                }
            } catch (e: Exception) {
                Log.e(TAG, "ACTIVITY onStop error $e")
            }
        }

        // Set before the QR and recording cleanup, so even if that cleanup throws, the next
        // onResume still rebuilds the view.
        stopCalled = true

        try {
            qrDelegate?.setQrProcessing(null)

            if (recording) {
                stopVideoRecording()
            }
        } catch (e: Exception) {
            Log.e(TAG, "ACTIVITY onStop error $e")
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Log.w(TAG, "ACTIVITY onUserLeaveHint (${getMemoryInfo()}) $this")
    }


    /**
     * Slides the header and footer back into place or off screen over 500 ms; nothing changes
     * while a gesture is pressed or still in inertia, or if either view is missing.
     */
    fun setHeaderFooterVisible(appeared: Boolean) {

        val headerView = findViewById<View>(R.id.title_bar) ?: return
        val footerView = findViewById<View>(R.id.title2) ?: return

        if (GestureState.isPressed || GestureState.inertia) return


        // Any running animation is cancelled so the new translation starts from the current
        // position.
        headerView.clearAnimation()
        footerView.clearAnimation()

        // The header's bottom is the distance needed to push it fully above the top edge.
        val headerHeight = headerView.bottom
        // Only used in the log below.
        val footerHeight = footerView.height * 1.2
        // Distance from the footer's top to the GL view's bottom; for example, a 2000 px GL view
        // with the footer top at 1800 gives a 200 px downward shift. Without a GL view this
        // becomes negative.
        val footerMargin = (glView?.height ?: 0) - footerView.top

        Log.w(TAG, "headerHeight: $headerHeight, footerHeight: $footerHeight")

        // Showing returns both bars to zero translation, so the hidden offsets do not have to be
        // remembered.
        if (appeared) {

            headerView.animate().apply {
                setDuration(500L)
                translationY(0f)
            }

            footerView.animate().apply {
                setDuration(500L)
                translationY(0f)
            }

        } else {

            headerView.animate().apply {
                setDuration(500L)
                translationY(-headerHeight.toFloat())
            }

            footerView.animate().apply {
                setDuration(500L)
                translationY(footerMargin.toFloat())
            }

        }

    }


    /**
     * Fades the hint out and moves it up 50 px over 250 ms, then hands the view to a
     * VisibilityRunnable2 at the end; it returns at once if the hint is not marked as shown.
     */
    fun hideFeedbackHint() {
        if (!feedbackHintShown) return
        feedbackHintShown = false

        findViewById<View?>(R.id.feedbackHint)?.apply hint@{
            clearAnimation()
            animate()?.apply {
                alpha(0f)
                translationY(-50f)
                setDuration(250L)
                withEndAction(VisibilityRunnable2(this@hint, 0))
            }
        }
    }

    /**
     * Shows a badge with a localized label and colored background for the two debug build types
     * and hides it for any other type.
     */
    fun updateDebugBadge() {

        val debugBadge = findViewById<TextView?>(R.id.debug_badge) ?: return

        when (QrActivator.buildType) {
            BuildType.DEBUG -> {
                debugBadge.visibility = View.VISIBLE
                debugBadge.text = getLocalizedString("debug")
                debugBadge.background = getDrawableByName("rounded_rect_black_c05dp")
            }
            BuildType.DEBUG_REMOTE -> {
                debugBadge.visibility = View.VISIBLE
                debugBadge.text = getLocalizedString("debug-r")
                debugBadge.background = getDrawableByName("rounded_rect_blue_c05dp")
            }
            else -> {
                debugBadge.visibility = View.GONE
            }
        }
    }


    /**
     * Holds the screen's setup routine and time formatting so they can be called without an
     * instance.
     */
    companion object {
        const val zero = 0

        /**
         * Log tag shared by the activity's messages.
         */
        const val TAG = "CameraAR-ac"

        /**
         * Wires the activity after onCreate's early setup: it registers observers and listeners,
         * binds the controller and QR delegate, creates the GL view, adjusts layouts and finally
         * requests the camera permission or proceeds directly.
         */
        @JvmStatic
        fun initialize(activity: CameraActivity): Unit {
            // Doubles the backoff value and caps it at 10: 3 becomes 6, 6 becomes 10 instead of
            // 12, and 0 stays 0.
            AppConstants.backoff = minOf(10, AppConstants.backoff * 2)
            Log.w(TAG, "initObservers $activity")

            // Result callbacks and the footer are set up before any observer, so handlers that use
            // them see them ready.
            activity.registerResultCallbacks()
            activity.initUIFooter(arrayOf(Menu.CAMERA))


            "ACTION_DOWN".weakObserve(activity, CameraActivityObserver(activity, 8))

            "ACTION_MOVE".weakObserve(activity, CameraSignalObserver(activity, 11))

            "ACTION_UP".weakObserve(activity, CameraUiSignalObserver(activity, 7))

            // The main button is enabled here; its click and long-click listeners are attached
            // further down.
            val mainButton = activity.findViewById<View?>(R.id.mainButton)

            mainButton?.isEnabled = true


            // The header is first hidden for instant apps, then set INVISIBLE further down, and
            // its visibility is later handled by the activation start and complete observers.
            val isInstant = activity.isInstantApp
            val headerFooterPlaceholder = activity.findViewById<View>(R.id.title_bar)
            headerFooterPlaceholder.visibility = if (isInstant) { View.GONE } else { View.VISIBLE }
            AppConstants.SCAN_STATE_CHANGED.weakObserve(activity, SignalObserver(activity, 0))

            // Long-press listeners here use a 5000 ms threshold with an empty holder reference.
            activity.findViewById<View?>(R.id.main_action)?.let { mainAction ->
                mainAction.setOnTouchListener(LongPressTouchListener(mainAction, Ref.ObjectRef(), 1, 5000L, ViewClickAction))
            }
            // The seek listener receives the window flags as they are at setup time.
            val opacityBar = activity.findViewById<SeekBar?>(R.id.opacityBar)

            opacityBar?.setOnSeekBarChangeListener(
                WindowFlagsSeekListener(
                    activity,
                    activity.window.attributes.flags
                )
            )
            // The flash toggle reacts to checked changes and also has a 5 second long-press action
            // bound to this activity.
            activity.findViewById<ToggleButton?>(R.id.flashSwitch)?.apply {
                setOnCheckedChangeListener(FlashToggleListener(activity))
                this.setOnTouchListener(LongPressTouchListener(this, Ref.ObjectRef(), 1, 5000L, ViewSetupAction(activity)))
            }

            activity.findViewById<View?>(R.id.previewButton)?.setOnClickListener(CameraClickListener(activity, 0))
            activity.findViewById<View?>(R.id.feedbackHint)?.setOnClickListener(ProfileClickListener(2, activity))

            activity.findViewById<ToggleButton?>(R.id.removeWatermarkSwitch)?.apply {
                this.setOnTouchListener(LongPressTouchListener(this, Ref.ObjectRef(), 1, 5000L, ViewClickAction2))
                setOnCheckedChangeListener(SwitchListener(2, activity))
            }

            // Watermark changes are observed with the activity's lifecycle, unlike the weakObserve
            // registrations above.
            AppConstants.WATERMARK_CHANGED.observe(activity, CameraSignalObserver(activity, 9))
            activity.findViewById<View?>(R.id.helpButton)?.setOnClickListener(CameraReportClickListener(activity, 1))

            activity.updateEmptyState()
            activity.findViewById<View?>(R.id.emptyPromo)?.setOnClickListener(CameraShareClickListener(activity, 1))


            headerFooterPlaceholder.visibility = View.INVISIBLE
            // The same header view is passed to both activation observers, which can then show or
            // hide it as activation starts and completes.
            QrActivator.ACTIVATION_START_EVENT.observe(activity, VideoPlayerObserver(activity, headerFooterPlaceholder, 1))
            QrActivator.ACTIVATION_COMPLETE_EVENT.observe(activity, HeaderMenuObserver(activity, headerFooterPlaceholder))

            val viewPushMessage = activity.findViewById<View?>(R.id.viewPushMessage)
            val lifecycle = activity.lifecycle

            if (viewPushMessage != null) {
                // Each push-message view gets a holder stored in its tag and registered as a
                // lifecycle observer; the full holder is reloaded at once, the partial one is not.
                val profilePushMessageViewHolder = ProfilePushMessageViewHolder(viewPushMessage)
                profilePushMessageViewHolder.reload2()
                viewPushMessage.tag = profilePushMessageViewHolder
                lifecycle.addObserver(profilePushMessageViewHolder)
            }

            val partialPushMessage = activity.findViewById<View?>(R.id.viewPartialPushMessage)

            if (partialPushMessage != null) {
                val partialPushMessageViewHolder = PartialPushMessageViewHolder(partialPushMessage)
                partialPushMessage.tag = partialPushMessageViewHolder
                lifecycle.addObserver(partialPushMessageViewHolder)
            }

            // Push message changes go to a CameraActivityObserver with mode 0.
            AppConstants.PUSH_MESSAGE_CHANGED.observe(activity, CameraActivityObserver(activity, 0))


            // One observer instance is shared across all activation signals in this list.
            val activationSignals = listOf(QrActivator.ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT)
            val activationObserver = CameraSignalObserver(activity, 0)
            activationSignals.forEach { signalName ->
                LiveSignal.get(signalName).observe(activity, activationObserver)
            }


            // Slots 1 to 3 of the tuning view are filled from the three values of the current
            // tuning row; slot 0 is left as it is, and later edits go to TuningApplier.
            activity.findViewById<TuningView?>(R.id.tuningView)?.let { tuningView: TuningView ->
                tuningView.values[1] = VideoRenderer.tuning[VideoRenderer.tuningIndex][0]
                tuningView.values[2] = VideoRenderer.tuning[VideoRenderer.tuningIndex][1]
                tuningView.values[3] = VideoRenderer.tuning[VideoRenderer.tuningIndex][2]
                tuningView.onValuesChanged = TuningApplier
            }

            // Marker, target, modal, content, share, loading, update and QR signals are each
            // mapped to a listener class and mode number; the numbers select behavior in those
            // classes.
            AppConstants.MARKER_FOUND.observe(activity, CameraUiSignalObserver(activity, 0))
            AppConstants.MARKER_LOST.observe(activity, SignalObserver(activity, 1))
            AppConstants.MARKER_TRACKED.observe(activity, CameraActivityObserver(activity, 1))
            AppConstants.TARGET_LOADED.observe(activity, CameraSignalObserver(activity, 1))
            AppConstants.TARGET_UNLOADED.observe(activity, CameraUiSignalObserver(activity, 1))

            // Modal shown and hidden handlers are registered only when the modal container exists.
            activity.findViewById<View?>(R.id.modalContainer)?.let { view: View ->

                AppConstants.MODAL_SHOWN.observe(activity, CameraModalObserver(activity, view, 0))
                AppConstants.MODAL_HIDDEN.observe(activity, VideoPlayerObserver(activity, view, 0))
            }

            AppConstants.CONTENT_STARTED.observe(activity, CameraSignalObserver(activity, 2))
            AppConstants.CONTENT_FINISHED.observe(activity, SignalObserver(activity, 2))
            // Recorder ticks update the media time label only if that label exists.
            activity.findViewById<TextView?>(R.id.mediaTime)?.let { textView: TextView ->

                "VIDEO_RECORDER_TICK".weakObserve(activity, CameraEventObserver(0, textView))
            }

            "VIDEO_RECORDER_STARTED".weakObserve(activity, CameraSignalObserver(activity, 3))

            "VIDEO_RECORDER_FINISHED".weakObserve(activity, CameraUiSignalObserver(activity, 2))

            AppConstants.SHARE_REQUESTED.observe(activity, SignalObserver(activity, 3))
            AppConstants.SHARE_FINISHED.observe(activity, CameraActivityObserver(activity, 2))
            AppConstants.LOADING_STARTED.observe(activity, CameraSignalObserver(activity, 4))
            AppConstants.LOADING_PROGRESS.observe(activity, CameraUiSignalObserver(activity, 3))
            AppConstants.LOADING_FINISHED.observe(activity, SignalObserver(activity, 4))
            AppConstants.LOADING_FAILED.observe(activity, CameraActivityObserver(activity, 3))
            AppConstants.LOADING_CANCELLED.observe(activity, CameraUiSignalObserver(activity, 4))

            // The action signal is observed weakly and its observer holds no activity reference.
            AppConstants.ACTION_SIGNAL.weakObserve(activity, ActionSignalObserver())

            "3DPARSING_STARTED".observe(activity, CameraActivityObserver(activity, 4))
            "3DPARSING_ERROR".observe(activity, CameraSignalObserver(activity, 5))


            // The info icon and the help button share one click listener class, with modes 0 and
            // 1.
            activity.findViewById<ImageView?>(R.id.infoIcon)?.setOnClickListener(CameraReportClickListener(activity, 0))

            AppConstants.INFO_CHANGED.observe(activity, SignalObserver(activity, 5))
            AppConstants.UPDATE_AVAILABLE.observe(activity, CameraActivityObserver(activity, 5))
            // Marker-in signals go to the trigger controller rather than to the activity.
            AppConstants.SIGNAL_ON_MARKER_IN.observe(activity, SwitchObserver(2, activity.triggerController))
            AppConstants.UPDATE_STARTED.observe(activity, CameraSignalObserver(activity, 6))
            AppConstants.UPDATE_FINISHED.observe(activity, CameraUiSignalObserver(activity, 5))
            AppConstants.UPDATE_FAILED.observe(activity, SignalObserver(activity, 6))
            AppConstants.QR_FOUND.observe(activity, CameraSignalObserver(activity, 7))
            AppConstants.QR_ACTIVATED.observe(activity, CameraUiSignalObserver(activity, 6))
            AppConstants.QR_REJECTED.observe(activity, SignalObserver(activity, 7))
            AppConstants.QR_EXPIRED.observe(activity, CameraActivityObserver(activity, 6))
            AppConstants.QR_RESET.observe(activity, CameraSignalObserver(activity, 8))
            // All video-frame controls must exist; if any is missing, the whole block is skipped,
            // including the lifetime loop started at its end.
            activity.findViewById<View?>(R.id.videoFrame)?.let { frameLayout: View ->

                val toggleButton = activity.findViewById<ToggleButton?>(R.id.videoPlayButtonFrame) ?: return@let
                val seekBar = activity.findViewById<SeekBar?>(R.id.progressBarFrame) ?: return@let
                val frameLayoutVideoTime = activity.findViewById<TextView?>(R.id.frameLayoutVideoTime) ?: return@let
                val imageView = activity.findViewById<ImageView?>(R.id.fullscreenButton) ?: return@let
                val frameLayout2 = activity.findViewById<View?>(R.id.frameWithVideo) ?: return@let

                // The video frame starts fully transparent until a ready or playing signal changes
                // it.
                frameLayout.alpha = 0f
                toggleButton.setOnClickListener(CameraClickListener(activity, 1))
                toggleButton.setOnCheckedChangeListener(CheckedChangeListener(activity, 0))
                imageView.setOnClickListener(FullscreenClickListener(activity, frameLayout))
                seekBar.setOnSeekBarChangeListener(CameraSeekListener(activity))
                // These video-frame observers use weakObserve, like the recorder and touch
                // signals, while the other signals here use observe.
                AppConstants.VIDEO_FRAME_READY.weakObserve(activity, VideoReadyObserver(activity, toggleButton, frameLayoutVideoTime, frameLayout))
                AppConstants.VIDEO_FRAME_HIDDEN.weakObserve(activity, VideoPlayerObserver(activity, frameLayout, 2))
                AppConstants.VIDEO_FRAME_LOADING.weakObserve(activity, CameraSignalObserver(activity, 10))
                AppConstants.VIDEO_FRAME_PLAYING.weakObserve(activity, VideoPlayObserver(activity, toggleButton, frameLayout))
                AppConstants.VIDEO_FRAME_PAUSED.weakObserve(activity, CameraModalObserver(activity, toggleButton, 1))
                AppConstants.VIDEO_CONTROLS_SHOWN.weakObserve(activity, CameraEventObserver(1, frameLayout2))
                AppConstants.VIDEO_CONTROLS_HIDDEN.weakObserve(activity, SwitchObserver(1, frameLayout2))
                AppConstants.VIDEO_FRAME_CLOSED.weakObserve(activity, SignalObserver2(0, frameLayout))
                AppConstants.VIDEO_FRAME_FULLSCREEN.weakObserve(activity, SignalObserver(activity, 8))
                "ACTION_UP".weakObserve(activity, CameraActivityObserver(activity, 7))

                // Starts the overlay lifetime loop; because lifetimeElapsed starts above the
                // limit, the first call changes no visibility.
                activity.updateLifetimeVisibility()

            }; AppConstants.backoff

            // Long press and tap on the main button go to separate listeners.
            mainButton?.setOnLongClickListener(CameraLongClickListener(activity))

            mainButton?.setOnClickListener(CameraShareClickListener(activity, 0))

            // The engine is processed before the controller is fetched; the controller may be
            // null, which the safe calls below allow for.
            EasyARX.processAREngine(activity)
            val controller = EasyARX.processARController(activity)
            activity.controller = controller

            // Binds a QR delegate to this activity: a new one when the controller has none, the
            // existing one when it already refers to this activity, and a replacement otherwise.
            val qrdelegate = controller?.qrdelegate
            var delegateActivity: Activity? = null

            if (qrdelegate == null) {
                val newActivator = QrActivator(WeakReference(activity))
                activity.qrDelegate = newActivator
                activity.controller?.qrdelegate = newActivator
            } else {
                // A delegate of another type casts to null here, and the check below then creates
                // a new activator.
                activity.qrDelegate = activity.controller?.qrdelegate as? QrActivator

                val existingActivator = activity.qrDelegate

                if (existingActivator != null) {
                    delegateActivity = existingActivator.activity
                }

                // A delegate left over from an earlier activity instance is replaced, so QR
                // callbacks reach the current activity.
                if (delegateActivity != activity) {

                    val newActivator = QrActivator(WeakReference(activity))
                    activity.qrDelegate = newActivator
                    activity.controller?.qrdelegate = newActivator
                }
            }

            // Only full installs queue their saved order ids as pending remote QRs.
            if (!activity.isInstantApp) {
                Log.w(TAG, "loadInstantQRs")

                // The pending list is filled under its own lock; a null id list adds nothing.
                synchronized(QrActivator.pendingRemoteQRs) {
                    val orderIds = getSavedOrderIds(activity)

                    if (orderIds != null) {
                        Log.w(TAG, "loadInstantQRs (${orderIds.size})")

                        orderIds.forEach { orderId ->
                            Log.w(TAG, "loadInstantQRs $orderId")
                            QrActivator.pendingRemoteQRs.add(orderId)
                        }
                    }
                }
            }

            // The UI stays not ready until a handler clears hidden; activated ids are then cleared
            // before markers are loaded.
            activity.hidden = true

            activity.qrDelegate?.activatedIds?.clear()
            activity.controller?.addOnceICall(MarkerLoader(activity))

            // The recorder is created only if none exists and a controller was obtained; without a
            // controller glView stays null.
            if (activity.glView == null) {
                activity.controller?.let { controller2: IGarreTixController ->

                    activity.glView = VideoRecorder(activity, controller2)
                };  AppConstants.backoff
            }

            // previewFrame is sized like applyLayoutMargins but with CoordinatorLayout parameters,
            // extending under both system bars.
            activity.findViewById<View?>(R.id.previewFrame)?.let { frameLayout: View ->

                val statusBarHeight = activity.getStatusBarHeight()
                val navigationBarHeight = activity.getNavigationBarHeight()

                val layoutParams = CoordinatorLayout.LayoutParams(
                    -1,
                    -1
                )

                layoutParams.setMargins(0, -statusBarHeight, 0, -navigationBarHeight)
                frameLayout.layoutParams = layoutParams
            }
            // Both margins are applied only when the UI overlay and the settings indicator both
            // exist.
            activity.findViewById<View?>(R.id.uiOverlay)?.let { frameLayout: View ->

                activity.findViewById<View?>(R.id.settingsIndicator)?.let { wrapper: View ->

                    activity.applyLayoutMargins(frameLayout)
                    activity.applyLayoutMargins(wrapper)
                }
            }

            Log.w(TAG, "processPermission() requestCameraPermission activity: $activity")

            // A single callback serves all paths: it runs directly when the permission is already
            // granted or the system predates runtime permissions, and otherwise through
            // onRequestPermissionsResult.
            val permissionCallback = CameraPermissionCallback(activity)

            if (Build.VERSION.SDK_INT >= 23) {
                // Only a missing camera permission leads to a request; a granted one calls
                // onSuccess at once.
                if (CameraPermission.checkCameraPermission(activity) != PackageManager.PERMISSION_GRANTED) {

                    // The code is reserved and the callback stored before the request is sent, so
                    // the result always finds its entry.
                    val code = activity.permissionRequestCode
                    activity.permissionRequestCode++
                    activity.permissionCallbacks[code] = permissionCallback


                    // If the compat request throws, it is retried through the platform method,
                    // which exists on API 23 and above, the only versions reaching this path.
                    try {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), code)
                    } catch (e: Exception) {
                        Log.e(TAG, e.stackTraceToString())
                        try {
                            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), code)
                        } catch (e2: ActivityNotFoundException) {
                            // A failed fallback shows a localized toast and logs the stack trace,
                            // and the stored callback remains unused.
                            Toast.makeText(activity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG)
                                .show()
                            Log.e(TAG, e2.stackTraceToString())
                        } catch (e2: Exception) {
                            Toast.makeText(activity, getLocalizedString("error") + " " + e2.localizedMessage, Toast.LENGTH_LONG)
                                .show()
                            Log.e(TAG, e2.stackTraceToString())
                        }
                    }
                } else {
                    permissionCallback.onSuccess()
                }
            } else {
                permissionCallback.onSuccess()
            }

            // Analytics is initialized only if it exists; the setup is then logged as complete.
            MyApp.metrica?.initOnce()

            Log.w(TAG, "ACTIVITY onCreate complete (${getMemoryInfo()}) $activity")

            // Temporary video files are removed once more after setup.
            abc3d.log.print("")
            "".removeAllTmpVideoFiles()

            // The badge is updated last, after the build type has been read in onCreate.
            activity.updateDebugBadge()
        }


        /**
         * Formats milliseconds as MM:SS below one hour and HH:MM:SS otherwise, each field
         * zero-padded to two digits.
         */
        @JvmStatic
        fun formatTime(milliseconds: Int): String {
            // Each unit is truncated and then wrapped: 3 725 000 ms gives 5 s, 2 min and 1 h, so
            // the result is "01:02:05"; 65 000 ms gives "01:05".
            val seconds = (milliseconds / 1000f).toInt() % 60
            val minutes = (milliseconds / 60000f).toInt() % 60
            val hours = (milliseconds / 3600000f).toInt() % 24

            // Hours wrap at 24, so 25 hours appears as "01:00:00", and anything below 3 600 000 ms
            // uses the shorter form.
            return if (hours < 1) {
                "${minutes.toString().padStart(2, '0')}:" +
                        seconds.toString().padStart(2, '0')
            } else {
                "${hours.toString().padStart(2, '0')}:" +
                        "${minutes.toString().padStart(2, '0')}:" +
                        seconds.toString().padStart(2, '0')
            }
        }
    }


}
