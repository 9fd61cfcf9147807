/*
 * Shows a just-recorded video inside a card, plays it through
 * VideoPlayerControllerViewPlusMediaPLayer, and offers saving it to the gallery and sharing it to
 * other apps. The file path arrives in the arguments under PATH_TO_VIDEO_FILE. onViewCreated wires
 * the buttons, the aspect-ratio hook and the animated fullscreen switch. onResume attaches the
 * video to the TextureView. onStop releases everything the player holds and raises
 * needsReconfigure, so the next onResume attaches the video again. applyWindowStyle restyles the
 * status bar and system bars for each state. saveToGallery and shareVideo are public entry points
 * that set videoSaved and videoShared when they succeed.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import app.activation.AppConstants
import app.camera.CardRadiusFadeListener
import app.camera.CardRadiusListener
import app.camera.CardRadiusResetRunnable
import app.camera.SaveToGalleryClickListener
import app.camera.SaveWarningClickListener
import app.camera.ShareClickListener
import app.camera.StatusBarHelper
import app.camera.AnimationRunnable
import app.camera.UploadPreviewHolder
import app.listeners.DispatchRunnable
import app.listeners.MultiActionClickListener
import app.listeners.PlayerControlClickListener
import app.listeners.ProfileClickListener
import app.view.anim.DebouncedClickListener
import app.view.anim.ViewClickAdapter
import locale.LocaleApi
import androidx.core.text.TextUtilsCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import cn.garretix.sdk.IGarreTixController
import ru.talvomex.mmrs.addVideoToGallery
import ru.talvomex.mmrs.deleteFile
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.isPackageInstalled
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.R as R0
import ru.talvomex.mmrs.view.ButtonWithBottomLabel
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer
import java.io.File
import java.util.Locale

class PreviewVideoCaptureFragment : Fragment() {

    var mediaHelper: UploadPreviewHolder? = null
    var videoPath: String? = null
    /**
     * Set to true by saveToGallery once the file has been added to the gallery; nothing in this
     * class sets it back to false.
     */
    var videoSaved: Boolean = false
    /** Set once the video was handed to a share target, so leaving needs no save warning. */
    var videoShared: Boolean = false
    /**
     * True whenever the player must be attached on the next onResume. It starts true, is cleared
     * just before attachVideo runs, and is set again by onStop after the player is released.
     */
    var needsReconfigure = true
    /**
     * Replaced in onViewCreated by the stored warning_on_exit_preview flag, with the current false
     * value passed as the fallback.
     */
    var showExitWarning = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The path is read only from the arguments here, so without arguments videoPath stays
        // null.
        arguments?.let {
            videoPath = it.getString("PATH_TO_VIDEO_FILE")
        }

        // The callback is registered with this fragment as its lifecycle owner. It therefore
        // intercepts back presses only while the fragment is started, and it is removed when the
        // fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is handled in priority order: first pop a child fragment, then leave
                // fullscreen, and only then act like the back button.
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStack()
                    return
                }

                Log.w("CameraAR-ac", "ACTIVITY fragment onBackPressedDispatcher $this")

                val player = view
                    ?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerView)

                // A fullscreen player returns to the framed layout instead of leaving the screen.
                if (player != null && player.inFullscreen) {
                    player.toggleFullscreen()
                } else {
                    // Reuses the back button's own click listener, so a system back press and a
                    // tap on the button follow the same exit path.
                    view
                        ?.findViewById<View>(R.id.backButton)
                        ?.performClick()
                }
            }
        })
        Log.w("CameraAR-ac", "ACTIVITY fragment onCreate $this, savedInstanceState: $savedInstanceState")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showExitWarning = "warning_on_exit_preview".loadBoolVar(showExitWarning)

        // The status bar turns black as soon as the view exists; onResume later applies the
        // non-fullscreen style through StatusBarHelper.
        activity?.window?.statusBarColor = ContextCompat.getColor(requireContext(), R0.color.colorBlack)

        val context = requireContext()
        // Pixels per dp, used below to turn dp margins into pixels. For example, at 2.75, 30 dp
        // becomes (30 * 2.75).toInt() = 82 px, because the value is truncated rather than rounded.
        val density = resources.displayMetrics.density

        view.findViewById<View>(R.id.backButton)?.setOnClickListener(SaveWarningClickListener(context, this))

        view.findViewById<ButtonWithBottomLabel>(R.id.saveToGalleryButton)?.apply {
            setOnClickListener(SaveToGalleryClickListener(this, context, this@PreviewVideoCaptureFragment))
            // In an instant app the save button is both hidden and flagged to show a lock icon.
            displayLockIcon = context.isInstantApp
            visibility = if (context.isInstantApp) View.GONE else View.VISIBLE
        }

        view.findViewById<ButtonWithBottomLabel>(R.id.shareTelegramButton)?.apply {
            setOnClickListener(ShareClickListener(this@PreviewVideoCaptureFragment, 0))
            // Each share button is shown only when isPackageInstalled returns true for its code.
            // The WhatsUp button below has no such check and keeps its layout visibility.
            visibility = if (isPackageInstalled(context, 2)) View.VISIBLE else View.GONE
        }

        view.findViewById<ButtonWithBottomLabel>(R.id.shareYouTubeButton)?.apply {
            setOnClickListener(
                PlayerControlClickListener(
                    2, this@PreviewVideoCaptureFragment
                )
            )
            visibility = if (isPackageInstalled(context, 4)) View.VISIBLE else View.GONE
        }

        view.findViewById<ButtonWithBottomLabel>(R.id.shareInstagramButton)?.apply {
            setOnClickListener(
                MultiActionClickListener(
                    1, this@PreviewVideoCaptureFragment
                )
            )
            visibility = if (isPackageInstalled(context, 1)) View.VISIBLE else View.GONE
        }

        view.findViewById<ButtonWithBottomLabel>(R.id.shareTikTokButton)?.apply {
            setOnClickListener(ProfileClickListener(5, this@PreviewVideoCaptureFragment))
            visibility = if (isPackageInstalled(context, 3)) View.VISIBLE else View.GONE
        }

        view.findViewById<ButtonWithBottomLabel>(R.id.shareWhatsUpButton)?.apply {
            setOnClickListener(ShareClickListener(this@PreviewVideoCaptureFragment, 1))
        }

        // If any of these three views is missing, the aspect-ratio hook, the tap handler and all
        // the fullscreen wiring below are skipped.
        val mediaView = view.findViewById<TextureView>(R.id.previewContainer) ?: return
        val player = view.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerView)
            ?: return
        val videoCard = view.findViewById<CardView>(R.id.videoPreviewCard) ?: return

        // When the player reports the video's ratio, the card's dimensionRatio is updated so its
        // shape follows the video.
        player.setOnAspectRatioReady(AspectRatioUpdater(videoCard))
        // The listener chain ends in ControlTapHandler, so a tap on the video surface toggles
        // fullscreen.
        mediaView.setOnClickListener(DebouncedClickListener(ViewClickAdapter(ControlTapHandler(player))))


        // Анимация фулскрина
        val flawedSymbol = view.findViewById<FrameLayout>(R.id.flawedSymbol)
        val root = view.findViewById<ConstraintLayout>(R.id.rootConstraintLayoutForVideoContainer)
        val backButtonGroup = view.findViewById<View>(R.id.backButtonGroup)

        // The callback receives the current state. When isFull is true, the card leaves fullscreen
        // and gets its framed layout back; when it is false, the card expands to fill the root.
        player.setOnClickFullscreen { _, isFull ->
            if (isFull) {
                // Возврат назад
                applyWindowStyle(false)
                // Both branches use one recipe: clone the root's current constraints, drop the
                // card's vertical anchors, reconnect them, set the side margins, then animate.
                // Here the card sits between the top bar (10 dp gap) and the action buttons (15 dp
                // gap), with 30 dp on each side.
                val set = ConstraintSet()
                set.clone(root)

                set.clear(R.id.videoPreviewCard, ConstraintSet.TOP)
                set.clear(R.id.videoPreviewCard, ConstraintSet.BOTTOM)

                set.connect(R.id.videoPreviewCard, ConstraintSet.TOP, R.id.previewTopBar, ConstraintSet.BOTTOM, (10 * density).toInt())
                set.connect(R.id.videoPreviewCard, ConstraintSet.BOTTOM, R.id.actionButtonsScrollView, ConstraintSet.TOP, (15 * density).toInt())

                set.setMargin(R.id.videoPreviewCard, ConstraintSet.START, (30 * density).toInt())
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.END, (30 * density).toInt())
                // The margin is set on both the relative and the absolute sides, so it applies
                // whichever anchors the card's horizontal constraints use.
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.LEFT, (30 * density).toInt())
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.RIGHT, (30 * density).toInt())

                val transition = ChangeBounds()
                transition.setInterpolator(AccelerateDecelerateInterpolator())
                transition.setDuration(300L) // Задаем длительность
                // beginDelayedTransition must run before applyTo. It records the current bounds,
                // and ChangeBounds then animates to the bounds of the next layout over 300 ms.
                TransitionManager.beginDelayedTransition(root, transition)
                set.applyTo(root)
                root.setConstraintSet(null)
                root.requestLayout()

                // cardAnimation
                videoCard.clearAnimation()
                // The alpha animation to 1 acts as a 300 ms driver: the update listener receives
                // every animation frame, and the end action runs once the animation finishes.
                videoCard.animate()
                    .setDuration(300L)
                    .alpha(1f)
                    .setUpdateListener(CardRadiusListener(density, videoCard))
                    .withEndAction(AnimationRunnable(density, videoCard))

                // fulleScreen animation
                flawedSymbol.visibility = View.VISIBLE
                // The symbol is made visible before it fades to alpha 0, so the fade can be seen;
                // DispatchRunnable receives the view when the fade completes.
                flawedSymbol.clearAnimation()
                flawedSymbol.animate()
                    .setDuration(300L)
                    .alpha(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction(DispatchRunnable(4, flawedSymbol))

                // The back-button group is shown only in fullscreen; its click listener is wired
                // below.
                backButtonGroup.visibility = View.GONE

            } else {
                // Переходим в фулскрин
                "preview_video_fullscreen".reportEvent()

                // The window switches to edge-to-edge with hidden system bars first, so the card
                // can expand across the whole screen.
                applyWindowStyle(true)
                val set = ConstraintSet()
                set.clone(root)

                set.clear(R.id.videoPreviewCard, ConstraintSet.TOP)
                set.clear(R.id.videoPreviewCard, ConstraintSet.BOTTOM)

                // Anchoring both ends to the root with zero margins lets the card fill the entire
                // layout.
                set.connect(R.id.videoPreviewCard, ConstraintSet.TOP, R.id.rootConstraintLayoutForVideoContainer, ConstraintSet.TOP, 0)
                set.connect(R.id.videoPreviewCard, ConstraintSet.BOTTOM, R.id.rootConstraintLayoutForVideoContainer, ConstraintSet.BOTTOM, 0)

                set.setMargin(R.id.videoPreviewCard, ConstraintSet.START, 0)
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.END, 0)
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.LEFT, 0)
                set.setMargin(R.id.videoPreviewCard, ConstraintSet.RIGHT, 0)

                val transition = ChangeBounds()
                transition.setInterpolator(AccelerateDecelerateInterpolator())
                transition.setDuration(300L) // Задаем длительность
                TransitionManager.beginDelayedTransition(root, transition)
                set.applyTo(root)
                root.setConstraintSet(null)
                root.requestLayout()

                // cardAnimation
                videoCard.apply {
                    clearAnimation()
                    // This uses the same 300 ms driver as the exit path, but
                    // CardRadiusFadeListener receives the frames and CardRadiusResetRunnable runs
                    // at the end.
                    animate()
                        .setDuration(300L)
                        .alpha(1f)
                        .setUpdateListener(CardRadiusFadeListener(density, videoCard))
                        .withEndAction(CardRadiusResetRunnable(density, videoCard))
                }

                // fullScreen animation
                flawedSymbol.clearAnimation()
                flawedSymbol.visibility = View.VISIBLE
                // The symbol fades in from its current alpha. AccelerateInterpolator(3f) keeps it
                // faint early on and brightens it sharply near the end.
                flawedSymbol.animate()
                    .setDuration(300L)
                    .alpha(1f)
                    .setInterpolator(AccelerateInterpolator(3f))

                backButtonGroup.visibility = View.VISIBLE
            }
            // The lambda yields the flipped state as its result.
            !isFull
        }
        // Tapping the group passes code 3 to PlayerControlClickListener with the player itself as
        // the target. The share button above, by contrast, passes this fragment.
        backButtonGroup?.setOnClickListener(
            PlayerControlClickListener(
                3,
                player
            )
        )

        Log.w("CameraAR-ac", "ACTIVITY fragment onViewCreated $this, savedInstanceState: $savedInstanceState")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.w("CameraAR-ac", "ACTIVITY fragment onCreateView $this, savedInstanceState: $savedInstanceState")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_preview_camera, container, false)

    }
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.w("CameraAR-ac", "ACTIVITY fragment onSaveInstanceState $this, savedInstanceState: $savedInstanceState")
    }

    override fun onResume() {
        super.onResume()

        // Стандартные настройки статус бара
        applyWindowStyle(false, false)

        Log.w("CameraAR-ac", "ACTIVITY fragment onResume $this")
        // This block runs once per start. onStop raises the flag again after releasing the player,
        // so returning to the screen reattaches the video.
        if (needsReconfigure) {
            needsReconfigure = false
            // The shared controller is stopped before playback is attached; if sharedInstance is
            // null, this step is skipped.
            IGarreTixController.sharedInstance?.stop()

            val mediaView = view?.findViewById<TextureView>(R.id.previewContainer) ?: return
            val player = view?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerView) ?: return

            Log.w("CameraAR-ac", "ACTIVITY fragment onResume configureWithTextureView")

            // A new File is built from videoPath on each attach, because onStop clears
            // player.videoFile.
            player.attachVideo(
                mediaView,
                File(videoPath),
                null
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Uses the same key that onCreate reads from the arguments bundle.
        outState.putString("PATH_TO_VIDEO_FILE", videoPath)
        Log.w("CameraAR-ac", "ACTIVITY fragment onSaveInstanceState $this, savedInstanceState: $outState")
    }

    override fun onPause() {
        super.onPause()
        Log.w("CameraAR-ac", "ACTIVITY fragment onPause $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w("CameraAR-ac", "ACTIVITY fragment onStop $this")

        val player = view
            ?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerView)

        if (player == null) return

        // Everything the player holds is dropped in turn so that the next onResume can attach from
        // scratch. The media player is released, the playback job is cancelled, the surface
        // listener is detached, the blur renderer is released, and the back bitmap is recycled,
        // with the related fields set to null.
        player.mediaPlayer?.release()
        player.mediaPlayer = null

        player.stopped = true

        player.playbackJob?.cancel()
        player.playbackJob = null
        player.videoFile = null

        // Листенерс
        player.vvr?.get()?.surfaceTextureListener = null

        // отчистка блюра
        player.blurRenderer?.release()
        player.blurRenderer = null

        // отчистка канвас
        player.blurApplied = false
        player.lastFrameTime = -1L
        player.backBitmap?.recycle()
        player.backBitmap = null
        player.backCanvas = null

        // exit = true selects the app-background status bar colour for whatever screen comes next.
        applyWindowStyle(false, true)

        // триггер для переинициализации
        needsReconfigure = true
    }

    override fun onDetach() {
        super.onDetach()
        Log.w("CameraAR-ac", "ACTIVITY fragment onDetach $this")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w("CameraAR-ac", "ACTIVITY fragment onDestroy $this")
    }

    /**
     * Three styles are checked in order, and exit takes priority over fullscreen. exit sets the
     * app background colour. fullscreen sets the fullscreen colour, lays out edge-to-edge and
     * hides the system bars. Otherwise the neutral colour is used, and the bars are shown and
     * fitted again.
     */
    private fun applyWindowStyle(fullscreen: Boolean, exit: Boolean = false) {
        val resources = activity?.resources
        val config = resources?.configuration
        // This is false whenever the fragment has no activity. Otherwise it is true only when the
        // night bits of uiMode equal UI_MODE_NIGHT_YES, whatever the other uiMode bits are.
        val isDarkTheme = (activity != null && resources != null && config != null)
                && ((config.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)


        if (exit) {
            // Устанавливаем цвет статус бара в зависимости от фрагмента
            activity?.window?.let { window ->
                StatusBarHelper.setStatusBarAppearance(
                    window = window,
                    color = ResourcesCompat.getColor(this.resources, R0.color.colorAppBackground, null),
                    isTransparent = isDarkTheme
                )
            }
        } else if (fullscreen) {
            // Устанавливаем цвет статус бара в зависимости от фрагмента
            activity?.window?.let { window ->
                StatusBarHelper.setStatusBarAppearance(
                    window = window,
                    color = ResourcesCompat.getColor(this.resources, R0.color.colorFullScreenBackground, null),
                    isTransparent = true
                )
            }

            // включаем полноэкранный режим
            activity?.apply {
                // FLAG_LAYOUT_NO_LIMITS together with setDecorFitsSystemWindows(false) lets the
                // content draw under the status and navigation bars.
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.decorView.requestLayout()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                } else {
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                }
                val keyboardController = window.decorView
                val sdk = Build.VERSION.SDK_INT
                val insetsController = if (sdk >= Build.VERSION_CODES.R) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else if (sdk >= Build.VERSION_CODES.O) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else if (sdk >= Build.VERSION_CODES.M) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else {
                    WindowInsetsControllerCompat(window, keyboardController)
                }
                // The bars are hidden, but with BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE a swipe from
                // the screen edge reveals them briefly without leaving fullscreen.
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Устанавливаем цвет статус бара в зависимости от фрагмента
            activity?.window?.let { window ->
                StatusBarHelper.setStatusBarAppearance(
                    window = window,
                    color = ResourcesCompat.getColor(this.resources, R0.color.colorButtonNeutral, null),
                    isTransparent = isDarkTheme
                )
            }

            // выключаем полноэкранный режим
            activity?.apply {
                // Undoes each fullscreen step: the flag is cleared, content fits inside the system
                // bars again, and the bars are shown.
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.decorView.requestLayout()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowCompat.setDecorFitsSystemWindows(window, true)
                } else {
                    WindowCompat.setDecorFitsSystemWindows(window, true)
                }
                val keyboardController = window.decorView
                val sdk = Build.VERSION.SDK_INT
                val insetsController = if (sdk >= Build.VERSION_CODES.R) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else if (sdk >= Build.VERSION_CODES.O) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else if (sdk >= Build.VERSION_CODES.M) {
                    WindowInsetsControllerCompat(window, keyboardController)
                } else {
                    WindowInsetsControllerCompat(window, keyboardController)
                }
                insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    fun saveToGallery() {
        try {
            val videoFile = File(videoPath ?: "")
            // Any exception from adding the video to the gallery lands in the catch below, which
            // logs it and shows the error text in a toast; videoSaved then stays false.
            videoFile.addVideoToGallery("video/mp4", requireContext())

            Toast.makeText(
                requireContext(),
                LocaleApi.getString("video_saved_to_gallery") ?: resources.getString(R0.string.video_saved_to_gallery),
                Toast.LENGTH_LONG
            ).show()

            // Одиноразовая кнопка
            videoSaved = true

            // Делаем анимацию на кнопке
            view?.findViewById<ButtonWithBottomLabel>(R.id.saveToGalleryButton)?.apply {
                // After a successful save the button is disabled and redrawn, then scaled from 80%
                // back to full size over one second.
                disabled = true
                invalidate()
                scaleX = 0.8f
                scaleY = 0.8f
                animate()
                    .setDuration(1000L)
                    .scaleX(1f).scaleY(1f)
                    .setInterpolator(DecelerateInterpolator())
            }
        } catch (err: Exception) {
            Log.w("CameraAR-ac", "Add saved video to gallery fail :( (details:$err)")
            Toast.makeText(requireContext(), "Saving to device gallery fail :(\ndetails: $err", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * winApp 0 means no target package, so the chooser lists every app that accepts the video. Any
     * other code must belong to an installed app; otherwise a toast names the app and the method
     * returns.
     */
    fun shareVideo(winApp: Int) {

        val file = File(videoPath)

        val title = file.name
        val activity = requireContext() as? Activity ?: return

        if (winApp != 0) {
            // Если приложение недоступно, то чудес ждать нечего и делать тут так же нечего.
            if (!isPackageInstalled(activity, winApp)) {

                val str = (LocaleApi.getString("is_not_installed")
                    ?: getString(R0.string.is_not_installed))

                // получаем название приложения
                val appName = AppConstants.getAppName(winApp)

                var message = "$appName $str"
                // Layout direction 1 is right-to-left, so the phrase goes before the app name:
                // "<phrase> <app>" instead of "<app> <phrase>".
                if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
                    val localized = (LocaleApi.getString("is_not_installed")
                        ?: getString(R0.string.is_not_installed))
                    message = "$localized $appName"
                }
                Toast.makeText(
                    activity,
                    message,
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }


        // This is reached only after the install check, so a package is set only for an installed
        // target.
        val targetPackage = if (winApp != 0) AppConstants.getAppPackage(winApp) else null
        try {
            val path = file.path
            // The authority must match a FileProvider declared for this package. Otherwise
            // getUriForFile throws, and the catch below only logs the error.
            val authority = "${activity.packageName}.provider"
            val uri = FileProvider.getUriForFile(activity, authority, File(path))
            FileProvider()
            val share = Intent()
            share.action = Intent.ACTION_SEND
            share.putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without needing a storage
            // permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            share.type = "video/mp4"
            if (targetPackage != null) {
                share.setPackage(targetPackage)
            }
            activity.startActivityForResult(
                Intent.createChooser(
                    share,
                    title
                ), 25
            )
            // Set only after the chooser starts without an exception; whether the user actually
            // completes a share is not checked.
            videoShared = true
        } catch (err: Exception) {
            val errorDetails = err.localizedMessage
            Log.w("share", "File.share fail with error $errorDetails")
        }
    }
    // ---------------------------------------------------------------------------------------------
    // --- СТАТИЧЕСКИЕ КОНСТАНТЫ И ВСПОМОГАТЕЛЬНЫЕ ФУНКЦИИ ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------
    companion object {

        const val DEFAULT_CODE = 0

        // ---------------------------------------------------------------------------------------------
        // --- ОБЩИЙ МЕТОД ЗАВЕРШЕНИЯ АКТИВИТИ (С ОЧИСТКОЙ ФАЙЛА) ---------------------------------------------------------------------------------------------
        // ---------------------------------------------------------------------------------------------
        @JvmStatic
        fun PreviewVideoCaptureFragment.cleanup() {
            // Deletes the recorded file only on Android 10 (API 29) and newer, so older versions
            // keep the file. The host activity is finished in every case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoPath?.let { deleteFile(context, it) }
            }
            activity?.finish()
        }
    }

}
