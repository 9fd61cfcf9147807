/*
 * Runs a multi-step screen flow for one marker, where every step is a child view of one inflated
 * layout and showStep switches which one is visible. All progress lives in an UploadViewModel
 * taken from a shared registry keyed by markerId, so a recreated fragment and the upload task
 * keyed "ojivayka_" plus that model's key can find the same values. onCreate settles markerId and
 * email from the arguments. onViewCreated then wires buttons to listener objects, clears saved
 * marker state when the remaining count has changed, restores the saved configuration and shows
 * the saved step. Picking a video goes from pickVideoIfPermitted through a possible permission
 * request to pickVideo, whose result stores the URI and moves to step 1.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.R
import android.Manifest
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import app.activation.AppConstants
import app.activation.BuildType
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import app.listeners.PlayerControlClickListener
import api.model.IndexModel
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.parseDateMillis
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.saveIntVar
import ru.talvomex.mmrs.view.RadialProgressBar
import java.util.Date
import java.util.Locale

class OjivaykaFragment(bundle: Bundle? = null) : Fragment() {

    /**
     * Lazy, so the registry lookup uses markerId as it stands at first access; onCreate must have
     * copied the arguments before anything reads state, or the model would be filed under the
     * constructor value or "".
     */
    val state: UploadViewModel by lazy {
        // Reuse the shared state for this marker or create it
        synchronized(UploadViewModel.registry) {
            // The lookup and the insert share one lock, so two fragments for the same marker
            // cannot each create a separate model.
            val model = UploadViewModel.Registry.findByKey(markerId) ?: UploadViewModel(markerId)
            UploadViewModel.registry[markerId] = model
            model
        }
    }
    var markerId: String = bundle?.getString(KEY_MARKER_ID) ?: ""
    var email: String = bundle?.getString(KEY_EMAIL) ?: ""
    /**
     * Registered in a property initializer because result launchers must be registered before the
     * fragment reaches CREATED. A result with no data URI, such as a cancelled picker, leaves the
     * state and the step unchanged.
     */
    val pickVideoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.also { uri ->
            state.imageUri = uri
            lifecycleScope.launch {
                // Waits 250 ms before moving to the controls step (index 1).
                delay(250)
                showStep(1, false)
            }
        }
    }
    private var markerData: IndexModel? = null
    var gestureDetector: GestureDetector? = null

    var fadeAnimator: ValueAnimator? = null
    var slideAnimator: ValueAnimator? = null

    init {
        // Keep the bundle as arguments so it is restored when the fragment is recreated
        if (bundle != null) arguments = bundle

        // Drawing objects for circular progress; not kept
        val circleImage = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
        Canvas(circleImage)
        Paint().apply { color = Color.RED; strokeWidth = 3f }
        Paint().apply { color = Color.GREEN; strokeWidth = 3f }
        Paint().apply { color = Color.BLUE; strokeWidth = 3f }
        Paint().apply { color = Color.GRAY; strokeWidth = 1f }
    }

    /**
     * Arguments win over the constructor bundle. A fragment recreated by the system gets bundle =
     * null, so the arguments restored by the framework are then the only source of markerId and
     * email.
     */
    override fun onCreate(bundle: Bundle?) {
        arguments?.also { args ->
            markerId = args.getString(KEY_MARKER_ID) ?: markerId
            email = args.getString(KEY_EMAIL) ?: email
        }
        super.onCreate(bundle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View =
        inflater.inflate(R.layout.fragment_ojivayka, container, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // The same view that onCreateView returned. Every lookup below is null-safe, so an element
        // missing from a layout variant is simply skipped.
        val v = this.view

        // Header buttons
        v?.findViewById<View>(R.id.btn_close)
            ?.setOnClickListener(ControlClickListener(this, 0))
        v?.findViewById<View>(R.id.btn_copyright)
            ?.setOnClickListener(OverlayClickListener(this, 0))

        // Touch gesture handler
        gestureDetector = GestureDetector(context, SwipeCloseGestureListener(this))
        v?.findViewById<View>(R.id.player)
            ?.setOnTouchListener(GestureTouchListener(this))

        // Intro screen
        v?.findViewById<View>(R.id.intro)?.also { screen ->
            (screen.findViewById<View>(R.id.btn_0))?.also { button ->
                (button.findViewById<TextView>(R.id.text))?.text =
                    getLocalizedString("ojivayka_screen_1_bt0_label")
                button.setOnClickListener(VideoClickListener(this, 0))
            }
            (screen.findViewById<TextView>(R.id.descr))?.also { descr ->
                findVideoRenderer(markerId)?.data?.meta?.also { meta ->
                    val now = Date().time
                    // If expiresAt is missing or cannot be parsed, the limit equals now, so the
                    // text shows 0 hours.
                    val limitMs: Long = parseDateMillis(meta.expiresAt, IndexModel.dateFormat) ?: now
                    val timesLeft = meta.remaining
                    // Integer division truncates. For example, 5,400,000 ms left gives 1 hour, and
                    // a past deadline gives a negative value that is shown as 0.
                    val hoursLeft = (limitMs - now) / 3600000
                    descr.text =
                        if (timesLeft != null)
                            ((getLocalizedString("ojivayka_screen_1_2_descr")
                                .replace("{hours}", hoursLeft.coerceAtLeast(0).toString()))
                                .replace("{times}", timesLeft.toString()))
                        else
                            getLocalizedString("ojivayka_screen_1_descr")
                }
            }
        }

        // Controls screen
        v?.findViewById<View>(R.id.controls)?.also { screen ->
            (screen.findViewById<View>(R.id.btn_1))?.also { button ->
                button.setOnClickListener(ControlClickListener(this, 1))
                (button.findViewById<ImageView>(R.id.button_1_icon))?.also {
                    // The icon can only be resolved while a context is attached.
                    // refreshToggleButton repeats this same setup after the compressed flag
                    // changes.
                    context?.apply {
                        it.setImageDrawable(
                            AppCompatResources.getDrawable(this, if (this@OjivaykaFragment.state.compressed) R.drawable.resize_outward else R.drawable.expand_inward)
                        )
                    }
                }
                (button.findViewById<TextView>(R.id.button_1_label))?.text =
                    getLocalizedString(if (state.compressed) "ojivayka_screen_2_bt1_label_on" else "ojivayka_screen_2_bt1_label_off")
            }
            (screen.findViewById<View>(R.id.btn_2))?.also { button ->
                (button.findViewById<TextView>(R.id.button_2_label))?.text =
                    getLocalizedString("ojivayka_screen_2_bt2_label")
                button.setOnClickListener(OverlayClickListener(this, 1))
            }
            (screen.findViewById<View>(R.id.btn_3))?.also { button ->
                (button.findViewById<TextView>(R.id.button_3_label))?.text =
                    getLocalizedString("ojivayka_screen_2_bt3_label")
                // Unlike the other buttons, this one takes the fragment as its second argument.
                button.setOnClickListener(PlayerControlClickListener(1, this))
            }
            (screen.findViewById<View>(R.id.btn_4))?.also { button ->
                (button.findViewById<TextView>(R.id.button_4_label))?.text =
                    getLocalizedString("ojivayka_screen_2_bt4_label")
                button.setOnClickListener(VideoClickListener(this, 1))
            }
            (screen.findViewById<View>(R.id.btn_back))?.also { button ->
                (button.findViewById<TextView>(R.id.button_0_label))?.text =
                    getLocalizedString("ojivayka_screen_2_bt0_label")
                (button.findViewById<TextView>(R.id.button_0_descr))?.text =
                    getLocalizedString("ojivayka_screen_2_bt0_descr")
                button.setOnClickListener(ControlClickListener(this, 2))
            }
        }

        // Loading screen
        v?.findViewById<View>(R.id.loading)?.also { screen ->
            val progress = screen.findViewById<TextView>(R.id.progress)
            val progressbar = screen.findViewById<RadialProgressBar>(R.id.progressbar)
            // The bar has 10000 steps, so each percent point is 100 steps and fractions of a
            // percent still move the arc.
            progressbar?.max = 10000
            progressbar?.let { RadialProgressBar.updateProgress(it, 0.0, true) }

            // Runs until the fragment's lifecycle scope is cancelled, not the view's, and polls
            // state.scale every 80 ms instead of observing it.
            lifecycleScope.launch(Dispatchers.Main) {
                // Keep the progress views in sync with the upload state
                while (isActive) {
                    // state.scale is treated as a fraction and clamped to 0..100 percent. For
                    // example, a scale of 0.4235 gives 42.35, which sets the bar to 4235 of 10000
                    // and the label to "42%".
                    val percent = (state.scale * 100.0).coerceIn(0.0, 100.0)
                    progressbar?.let { RadialProgressBar.updateProgress(it, percent * 100.0, false) }
                    progress?.text = String.format(Locale.ROOT, "%.0f%%", percent)
                    delay(80)
                }
            }
        }

        v?.findViewById<View>(R.id.processing)

        // Done screen
        v?.findViewById<View>(R.id.done)?.also { screen ->
            (screen.findViewById<TextView>(R.id.done_text))?.text =
                getLocalizedString("ojivayka_screen_4_descr")
        }

        // Activation screen
        v?.findViewById<View>(R.id.activate)?.also { screen ->
            (screen.findViewById<View>(R.id.btn_activate))?.also { button ->
                (button.findViewById<TextView>(R.id.text))?.text =
                    getLocalizedString("ojivayka_screen_5_bt0_label")
                button.setOnClickListener(OverlayClickListener(this, 2))
            }
        }

        // Reset ojivayka if counter has changed
        (getMarkerData())?.also { indexModel ->
            val orderId = indexModel.meta.id.getIntPartOfQR()
            // The counter check only happens when a saved configuration exists for this order and
            // marker.
            MarkerConfigurator.loadConfig(orderId, markerId)?.also { thumbnail ->
                if (indexModel.meta.remaining != thumbnail.limit) {
                    MarkerConfigurator.markerFile(orderId, markerId)?.also { file ->
                        if (file.exists()) {
                            // A failed delete is only logged, and the state is reset either way.
                            try {
                                file.delete()
                                Log.w("CameraAR-omc", "MarkerConfigurator.invalidate SUCCESS                                      ")
                            } catch (ex: Exception) {
                                Log.e("CameraAR-omc", "MarkerConfigurator.invalidate fail $ex")
                            }
                        }
                    }
                    state.pageCount = 0
                    state.pageSize = 0
                    state.compressed = false
                    state.pageIndex = 0
                    state.imageUri = null
                    state.error = null
                    state.uploadSucceeded = null
                    state.finished = false
                    state.startTime = 0
                    state.endTime = 0
                    state.scale = 0.0

                    // Also drops the running task for this marker, under the same lock that guards
                    // UploadTask.tasks.
                    synchronized(UploadTask.tasks) {
                        UploadTask.tasks.remove("ojivayka_" + state.key)
                    }
                }
            }
        }

        // Restore the saved marker configuration
        (getMarkerData())?.also { indexModel ->
            indexModel.meta?.id?.also { orderId ->
                MarkerConfigurator.loadConfig(orderId.getIntPartOfQR(), markerId)?.also { config ->
                    state.pageCount = config.stateIndex ?: 0

                    // Stored as a number: anything above 0.5 means compressed.
                    state.compressed = config.fitFactor > 0.5
                    // The saved angle is truncated to an int.
                    state.pageSize = config.rotateAngle.toDouble().toInt()
                    config.videoPath.takeIf { it.isNotEmpty() }?.also {
                        // An empty path leaves any URI already in state untouched.
                        state.imageUri = Uri.parse(it)
                    }
                }
            }
        }

        // Show initial screen
        showStep(state.pageCount, true)
    }

    fun closeScreen() {
        // Step 4 is the done screen. Closing from it resets this order's saved step preference to
        // 0.
        if (state.pageCount == 4) {
            (getMarkerData())?.also { indexModel ->
                indexModel.meta?.id?.also { orderId ->
                    (AppConstants.OJIVAYKA_STEP_PREF + orderId.getIntPartOfQR()).saveIntVar(0)
                }
            }
        }
        (getMarkerData())?.also { indexModel ->
            indexModel.meta?.remaining?.takeIf { it > 0 }?.also {
                // Only saved while at least one use remains. A null or zero count skips this.
                MarkerConfigurator.saveConfig(markerId, isClosed = true)
            }
        }
        // Removed without adding to the back stack, so only the enter and exit animations are set
        // and the pop animations are 0.
        parentFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.slide_in, R.anim.slide_out, 0, 0)
            remove(this@OjivaykaFragment)
        }.commit()
    }

    fun showInstantAlert() {
        val ctx = context ?: return
        val message = getLocalizedString("instant_ojivayka_alert")
        AlertDialog.Builder(ctx, R.style.App_AlertDialogTheme).setMessage(message)
            .setPositiveButton(getLocalizedString("Yes"), NotificationListener(this@OjivaykaFragment))
            .setNegativeButton(getLocalizedString("No"), DialogClickListener2(0, this@OjivaykaFragment))
            .setCancelable(true).create().apply {
                // The button text colours are set after show() because AlertDialog creates its
                // buttons only when it is shown.
                show()
                this.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ResourcesCompat.getColor(ctx.resources, R.color.colorPrimary, null)
                )
                this.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ResourcesCompat.getColor(ctx.resources, R.color.colorPrimary, null)
                )
            }
    }

    /**
     * Caches the renderer's data on the first non-null result. While it is still null, each call
     * searches the renderers again.
     */
    fun getMarkerData(): IndexModel? {
        if (markerData == null) {
            markerData = findVideoRenderer(markerId)?.data
        }
        return markerData
    }

    /**
     * Clears both permission callbacks first, so a permission result that arrives later cannot
     * start a second pick.
     */
    fun pickVideo() {
        onPermissionGranted = null
        onPermissionDenied = null

        Log.w(LOG_ID, "pickVideo...")
        val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val intent = Intent(Intent.ACTION_PICK, uri)
        intent.setDataAndType(uri, "video/*")
        // If launching the picker fails, the alert is shown in an instant app; otherwise the
        // failure is logged and the loading overlay is hidden.
        try {
            pickVideoLauncher.launch(intent)
        } catch (e: Exception) {
            context?.also { ctx ->
                if (ctx.isInstantApp) {
                    showInstantAlert()
                } else {
                    Log.e(LOG_ID, "pickVideo failed: $e")
                    hideLoading()
                }
            }
        }
    }

    /**
     * Instant apps go straight to the alert without any permission check.
     */
    fun pickVideoIfPermitted() {
        context?.also { ctx ->
            if (ctx.isInstantApp) {
                showInstantAlert()
                return
            }
        }
        Log.w(LOG_ID, "pickVideoIfPermissions...")
        val ctx = requireContext()
        when {
            // With the permission already held, the picker opens at once.
            ContextCompat.checkSelfPermission(ctx, storagePermission) == PackageManager.PERMISSION_GRANTED -> {
                Log.w(LOG_ID, "pickVideoIfPermissions... permissions granted")
                pickVideo()
            }
            else -> {
                Log.w(LOG_ID, "pickVideoIfPermissions... permissions NOT granted")
                val activity = requireActivity()
                // The callbacks live in the companion object because the request is sent through
                // the activity, and the activity's permission result handler is what can reach
                // them.
                onPermissionGranted = {
                    pickVideo()
                }
                // On denial both callbacks are cleared, the loading overlay is hidden, and the
                // dialog offers a way to the app settings.
                onPermissionDenied = {
                    context?.also { ctx ->
                        onPermissionGranted = null
                        onPermissionDenied = null
                        hideLoading()
                        AlertDialog.Builder(ctx, R.style.App_AlertDialogTheme)
                            .setTitle(getLocalizedString("ojivayka_file_access"))
                            .setMessage(getLocalizedString("ojivayka_permission_prompt"))
                            .setNegativeButton(getLocalizedString("settings"), AppSettingsListener(ctx, this@OjivaykaFragment))
                            .setCancelable(true).create().apply {
                                show()
                                this.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                                    ResourcesCompat.getColor(ctx.resources, R.color.colorPrimary, null)
                                )
                                this.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ResourcesCompat.getColor(ctx.resources, R.color.colorPrimary, null)
                                )
                            }
                    }
                }
                // storagePermission depends on the API level.
                val permissions = arrayOf(storagePermission)
                Log.w(LOG_ID, "pickVideoIfPermissions... ActivityCompat.requestPermissions($permissions)...")
                // The result goes to the activity's onRequestPermissionsResult with code 23.
                ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode)
            }
        }
    }

    /**
     * The index is clamped into the range of state.states; for example, 7 with six states gives 5,
     * and -2 gives 0. Nothing happens when the clamped step is already current, unless z forces a
     * refresh.
     */
    fun showStep(i: Int, z: Boolean) {
        val p0 = java.lang.Math.max(i, 0)
        val p1 = java.lang.Math.min(p0, state.states.size - 1)
        if (state.pageCount != p1 || z) {
            // A move to a lower step counts as backwards. This flips the slide direction x to -1,
            // so the incoming screen enters from the left instead of the right.
            val z0 = state.pageCount > p1
            state.pageCount = p1
            // Reaching step 0 in a release build reports an analytics event with the email and the
            // device id. requireContext throws if the fragment is detached.
            if (p1 == 0 && QrActivator.buildType == BuildType.RELEASE) {
                val pair = "info_profile" to email
                val deviceId = requireContext().getAppDeviceId()
                "Self_animation_Congratulations".reportEvent(mapOf(pair, "Device_ID" to deviceId))
            }
            val n0 = state.states[p1]
            val x = if (z0) -1 else 1
            // Every state is visited, and its view is chosen by its level. Views whose level
            // differs from the target's are hidden, and the target's view is shown.
            for (next in state.states) {
                val level = next.level
                val b = Ease.QUAD_IN_OUT
                if (n0.level != level) {
                    (view?.findViewById<View>(stepViewId(level)))?.also { elm ->
                        if (elm.getVisibility() != 8) {
                            elm.setVisibility(View.GONE)
                            elm.setTranslationX(0.0f)
                            elm.animate().apply {
                                cancel()
                                duration = 200
                                translationX(-100.0f * x)
                                interpolator = EaseInterpolator(b)
                                start()
                            }
                        }
                    }
                } else {
                    (view?.findViewById<View>(stepViewId(level)))?.also { elm ->
                        if (elm.getVisibility() != 0) {
                            elm.setVisibility(View.VISIBLE)
                            elm.setTranslationX(100.0f * x)
                            elm.animate().apply {
                                cancel()
                                duration = 250
                                translationX(0.0f)
                                interpolator = EaseInterpolator(b)
                                start()
                            }
                        }
                    }
                }
            }
            (view?.findViewById<TextView>(R.id.txt_title))?.text = getLocalizedString(n0.title)
            (view?.findViewById<View>(R.id.btn_close))?.setVisibility(if (n0.showClose) 0 else 4)
            (view?.findViewById<View>(R.id.btn_copyright))?.setVisibility(if (n0.showCopyright) 0 else 4)
        }
    }

    fun onDialogConfirmed() {
        hideLoading()
    }

    fun hideLoading() {
        // The intro lookup acts as a check that the fragment's view exists before the overlay is
        // touched.
        if (view?.findViewById<View>(R.id.intro) != null) {
            (view?.findViewById<View>(R.id.loading_overlay))?.setVisibility(View.GONE)
        }
    }

    fun refreshToggleButton() {
        (view?.findViewById<View>(R.id.controls))?.also { screen ->
            (screen.findViewById<View>(R.id.btn_1))?.also { button ->
                (button.findViewById<ImageView>(R.id.button_1_icon))?.also {
                    context?.apply {
                        it.setImageDrawable(
                            AppCompatResources.getDrawable(this, if (this@OjivaykaFragment.state.compressed) R.drawable.resize_outward else R.drawable.expand_inward)
                        )
                    }
                }
                button.findViewById<TextView>(R.id.button_1_label)?.text =
                    getLocalizedString(if (state.compressed) "ojivayka_screen_2_bt1_label_on" else "ojivayka_screen_2_bt1_label_off")
            }
        }
    }

    companion object {
        /**
         * Shared by every instance. They are set just before a permission request and cleared by
         * pickVideo or on denial.
         */
        var onPermissionGranted: (() -> Unit)? = null
        var onPermissionDenied: (() -> Unit)? = null

        /**
         * Evaluated once when the class loads. Android 13 and later use READ_MEDIA_VIDEO; earlier
         * versions use WRITE_EXTERNAL_STORAGE.
         */
        val storagePermission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_VIDEO
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        const val permissionRequestCode = 23

        /**
         * Maps a step level to its screen view. Any level outside 0..5 falls back to the intro
         * screen.
         */
        fun stepViewId(i: Int): Int = when (i) {
            0 -> R.id.intro
            1 -> R.id.controls
            2 -> R.id.loading
            3 -> R.id.processing
            4 -> R.id.done
            5 -> R.id.activate
            else -> R.id.intro
        }

        /**
         * Returns the first renderer whose markerNameMd5 equals markerId and whose tag is DEFAULT.
         * It returns null when there is no shared controller or no such renderer.
         */
        fun findVideoRenderer(markerId: String): VideoRenderer? =
            IGarreTixController.sharedInstance?.videoRenderers?.let { videoRenderers ->
                videoRenderers.firstOrNull { it.markerNameMd5 == markerId && (it.tag == VideoRenderer.TAG.DEFAULT) }
            }

        private const val KEY_MARKER_ID = "markerId"
        private const val KEY_EMAIL = "email"

        private const val LOG_ID = "CameraAR-of" // Ojivayka fragment
    }
}
