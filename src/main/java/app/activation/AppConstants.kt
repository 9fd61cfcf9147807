package app.activation

/**
 * Names shared by senders and receivers. Signals and keys are matched by their string value, so
 * members that name the same signal (or key) under different names hold the same string; where an
 * older top-level val in ru/talvomex/mmrs/AppConstants.kt carries that string it is referenced
 * instead of copied.
 * Members read from Java are `const val` or `@JvmField`.
 */
object AppConstants {

    // ===============================FLAGS=====================================
    /** Stream-speed statistics ("DUSH ruler"); pref USE_STREAM_SPEED, settings checkbox. */
    @JvmField var streamSpeedEnabled = false
    var useStreamSpeed: Boolean
        get() = streamSpeedEnabled
        set(value) { streamSpeedEnabled = value }
    val dushRulerEnabled: Boolean get() = streamSpeedEnabled
    /** Gates of the stream-speed statistic events (see STATS_EVENT). */
    val isDebug: Boolean get() = streamSpeedEnabled
    val DEBUG_EVENTS: Boolean get() = streamSpeedEnabled
    val STATS_ENABLED: Boolean get() = streamSpeedEnabled
    val showProgressDetails: Boolean get() = ru.talvomex.mmrs.VERBOSE_INFO
    val transformEnabled = true
    /** Doubled on every CameraActivity.initialize, capped at 10. */
    var backoff = 1
    const val initCode = 0

    // ===============================REQUEST CODES=================
    val requestCode = ru.talvomex.mmrs.REQUEST_CODE_VIDEO_CAPTURING

    // ===============================APP=========================================
    const val APP_ID = "ru.talvomex.mmrs"
    val GALLERY = ru.talvomex.mmrs.Menu.GALLERY

    /** Share target codes of PreviewVideoCaptureFragment.shareVideo: 1 WhatsApp, 2 Instagram, 3 Telegram, 4 TikTok. */
    fun getAppName(code: Int): String = when (code) {
        1 -> "WhatsApp"
        2 -> "Instagram"
        3 -> "Telegram"
        4 -> "TikTok"
        else -> ""
    }

    fun getAppPackage(code: Int): String? = when (code) {
        1 -> "com.whatsapp"
        2 -> "com.instagram.android"
        3 -> "org.telegram.messenger"
        4 -> "com.zhiliaoapp.musically"
        else -> null
    }

    // ============================SIGNALS: MODAL / DIALOGS==================================
    val ALERT_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_APPEAR
    val SIGNAL_ALERT_SHOWN = ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_APPEAR
    val MODAL_SHOWN = ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_APPEAR
    val SIGNAL_ALERT_DISMISSED = ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_DISAPPEAR
    val MODAL_HIDDEN = ru.talvomex.mmrs.SIGNAL_ON_MODAL_WILL_DISAPPEAR
    @JvmField val DISMISS_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_MODAL_DID_DISAPPEAR
    /** Alert {KEY_TITLE, KEY_MESSAGE[, KEY_BUTTON1_LABEL]}. */
    @JvmField val SIGNAL_NAME = ru.talvomex.mmrs.SIGNAL_ON_ALERT
    val ACTION_ERROR = ru.talvomex.mmrs.SIGNAL_ON_ALERT
    val UPDATE_FAILED = ru.talvomex.mmrs.SIGNAL_ON_ALERT
    /** Dialog {title, message, forceUIThread, clickAction, autoCloseTime, cancelable}. */
    val MARKER_LOST = ru.talvomex.mmrs.SIGNAL_ALERT_WINDOW
    const val SHOW_ALERT = "SHOW_ALERT"
    const val SHOW_TOAST = "SHOW_TOAST"
    const val DIALOG_BUTTON_CLICKED = "DIALOG_BUTTON_CLICKED"
    const val POSITIVE_CLICK_EVENT = "POSITIVE_CLICK_EVENT"
    const val ACTIVATION_SIGNAL = "ACTIVATION_SIGNAL"
    const val NEGATIVE_CLICK_EVENT = "NEGATIVE_CLICK_EVENT"
    const val NEGATIVE_SIGNAL = "NEGATIVE_SIGNAL"

    // ============================SIGNALS: CALLBACK REGISTRY / RENDER LOOP==================================
    /** Request: listeners put the controller (CallbackRegistry) into the map under KEY_IADDREMOVECALL. */
    val SIGNAL_GET_CALLBACKS = ru.talvomex.mmrs.SIGNAL_GET_IADDREMOVECALL
    val SIGNAL_REQUEST_CALLBACKS = ru.talvomex.mmrs.SIGNAL_GET_IADDREMOVECALL
    val UPDATE_FINISHED = ru.talvomex.mmrs.SIGNAL_GET_IADDREMOVECALL
    /** Per-frame tick {KEY_ID: id} posted by DismissCallback, answered by ObjRenderer. */
    val SIGNAL_CLOSE_DIALOG = ru.talvomex.mmrs.SIGNAL_SYNTHETIC_RENDER
    val SIGNAL_RENDER_REQUEST = ru.talvomex.mmrs.SIGNAL_SYNTHETIC_RENDER
    /** Request: the controller puts its frame count under KEY_FRAME_NUMBER. */
    val FRAME_COUNT_REQUEST = ru.talvomex.mmrs.SIGNAL_GET_RENDER_FRAME_NUMBER
    val SIGNAL_CONTROLLER_STATE = ru.talvomex.mmrs.SIGNAL_GET_RENDER_FRAME_NUMBER
    /** Toggles ObjRenderer.debugMode (GL arrows). */
    val EVENT_TOGGLE_GLARROWS = ru.talvomex.mmrs.EVENT_TOGGLE_GLARROWS
    val SIGNAL_MODEL_LOADING = ru.talvomex.mmrs.EVENT_TOGGLE_GLARROWS

    // ============================SIGNALS: ANALYTICS==================================
    val SIGNAL_REPORT_EVENT = ru.talvomex.mmrs.SIGNAL_ON_REPORT_EVENT
    /** Stream-speed statistic {idi, time, type, descr[, isStream]}. */
    const val STATS_EVENT = "STATS_EVENT"
    const val STAT_EVENT = STATS_EVENT
    const val DEBUG_EVENT = STATS_EVENT
    const val SIGNAL_DOWNLOAD_EVENT = STATS_EVENT
    const val INFO_CHANGED = STATS_EVENT

    // ============================SIGNALS: QR ACTIVATION==================================
    /** Request: the answer is the realtime (preview) QR string. */
    val SIGNAL_LAST_QR = ru.talvomex.mmrs.SIGNAL_REALTIME_QR_STRING_GET
    val PUSH_MESSAGE_CHANGED = ru.talvomex.mmrs.SIGNAL_REALTIME_QR_STRING_GET
    /** Clears the realtime QR string. */
    val REFRESH_SIGNAL = ru.talvomex.mmrs.SIGNAL_REALTIME_QR_STRING_INVALIDATE
    val SIGNAL_DISMISS_PROGRESS = ru.talvomex.mmrs.SIGNAL_REALTIME_QR_STRING_INVALIDATE
    val CONTENT_STARTED = ru.talvomex.mmrs.SIGNAL_REALTIME_QR_STRING_INVALIDATE
    /** Request: the answer is true while something is tracked. */
    val SIGNAL_CHECK_QR_HANDLED = ru.talvomex.mmrs.SIGNAL_REALTIME_TRACKING_SOMEONE_GET
    val PREVIEW_QR_SIGNAL = ru.talvomex.mmrs.SIGNAL_REALTIME_TRACKING_SOMEONE_GET
    val CONTENT_FINISHED = ru.talvomex.mmrs.SIGNAL_REALTIME_TRACKING_SOMEONE_GET
    /** {KEY_MODEL: IndexModel, KEY_PATH: String}. */
    val SIGNAL_SEND_EVENT = ru.talvomex.mmrs.SIGNAL_ON_WILL_ACTIVATE_QR
    val SHARE_REQUESTED = ru.talvomex.mmrs.SIGNAL_ON_WILL_ACTIVATE_QR
    val SIGNAL_FILE_PATH = ru.talvomex.mmrs.SIGNAL_EXTRACTOR_3D_OUTPUT_PATH_GET
    val SIGNAL_OFFLINE_ACTIVATION = ru.talvomex.mmrs.SIGNAL_NEED_OFFLINE_ACTIVATION
    val SIGNAL_FULLSCREEN_VIDEO = ru.talvomex.mmrs.SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN
    val SIGNAL_ON_SKIP_QR = ru.talvomex.mmrs.SIGNAL_ON_SKIP_QR
    val SIGNAL_ON_CHANGE = ru.talvomex.mmrs.SIGNAL_ON_SKIP_QR
    /** {id, type} of a partial/empty/mixed activation. */
    const val SIGNAL_ACTIVATION_DATA = "PARTIAL_QR_CODE_LOADED"
    const val EVENT_ACTIVATION_INFO = "EVENT_ACTIVATION_INFO"
    const val EVENT_ALREADY_ACTIVATED = "EVENT_ALREADY_ACTIVATED"
    /** Trial fragment {KEY_COMPANY_ID, KEY_QR_SESSION}. */
    val SHARE_FINISHED = ru.talvomex.mmrs.SIGNAL_ON_TRIAL_EXPIRED_SHOW

    // ============================SIGNALS: AR ENGINE / MARKERS==================================
    /** {KEY_RENDERER: VideoRenderer}. */
    val SIGNAL_ON_MARKER_IN = ru.talvomex.mmrs.SIGNAL_ON_MARKER_IN
    val VIDEO_SIGNAL_NAME = ru.talvomex.mmrs.SIGNAL_ON_MARKER_IN
    val UPDATE_AVAILABLE = ru.talvomex.mmrs.SIGNAL_ON_MARKER_IN
    val MARKER_TRACKED = ru.talvomex.mmrs.SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE
    fun scanAnimationSignal(): String = ru.talvomex.mmrs.SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE
    val MARKER_FOUND = ru.talvomex.mmrs.SIGNAL_ON_NEED_DOT_FADE_CHANGE
    fun dotAlphaSignal(): String = ru.talvomex.mmrs.SIGNAL_ON_NEED_DOT_FADE_CHANGE
    val TRACKING_PAUSED_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_ALL_MARKERS_LOST
    val UPDATE_STARTED = ru.talvomex.mmrs.SIGNAL_ON_ALL_MARKERS_LOST
    fun markersLostSignal(): String = ru.talvomex.mmrs.SIGNAL_ON_ALL_MARKERS_LOST
    val TARGET_UNLOADED = ru.talvomex.mmrs.SIGNAL_OBJ_FILE_IS_TOO_BIG
    const val LOW_MEMORY_EVENT = "LOW_MEMORY_EVENT"
    val QR_FOUND = ru.talvomex.mmrs.SIGNAL_ON_NOT_DOWNLOADED_SO_ALERT
    val QR_ACTIVATED = ru.talvomex.mmrs.SIGNAL_ON_NOT_AVAILABLE_OS_ALERT
    const val QR_REJECTED = "GARRETIX44_NOT_AVAILABLE_OS_ALERT"
    const val RENDER_STATE = "RENDER_STATE"
    const val ADD_CONTACT_UNAVAILABLE = "ADD_CONTACT_UNAVAILABLE"

    // ============================SIGNALS: VIDEO PLAYER==================================
    /** {KEY_VIDEO: IARVideo[, KEY_PATH: String]}. */
    @JvmField val SIGNAL_VIDEO_OPEN = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_OPEN
    @JvmField val SIGNAL_VIDEO_RESUME = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_RESUME
    val VIDEO_FRAME_PLAYING = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_RESUME
    @JvmField val SIGNAL_VIDEO_PLAY_START = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_START
    val VIDEO_FRAME_READY = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_START
    val VIDEO_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_START
    @JvmField val SIGNAL_VIDEO_PLAY_LOOP = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_LOOP
    @JvmField val SIGNAL_VIDEO_PAUSE = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PAUSE
    val VIDEO_FRAME_PAUSED = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PAUSE
    @JvmField val SIGNAL_VIDEO_PLAY_END = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_END
    val VIDEO_FRAME_HIDDEN = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAY_END
    /** Path of a video that completed a pass. */
    @JvmField val SIGNAL_VIDEO_PATH = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_COMPLETED
    val signalLoop = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_COMPLETED
    /** {path, isBuffering}. */
    const val signalBuffering = "signalBuffering"
    const val VIDEO_FRAME_FULLSCREEN = signalBuffering
    /** Seek-bar progress in percent. */
    val SEEK_BAR_PROGRESS = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAYER_DRAG_CONTINUE
    val VIDEO_FRAME_LOADING = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_PLAYER_DRAG_CONTINUE
    /** {KEY_ACTIVITY}, sent from CameraActivity.onPause. */
    val VIDEO_FRAME_CLOSED = ru.talvomex.mmrs.SIGNAL_ON_ACTIVITY_PAUSED
    const val VIDEO_CONTROLS_SHOWN = "VIDEO_CONTROLS_SHOWN"
    const val VIDEO_CONTROLS_HIDDEN = "VIDEO_CONTROLS_HIDDEN"

    // ============================SIGNALS: CAMERA SCREEN==================================
    val SCAN_STATE_CHANGED = ru.talvomex.mmrs.SIGNAL_SHOW_SETTINGS
    val VIEW_CLICKED = ru.talvomex.mmrs.SIGNAL_SHOW_SETTINGS
    const val VIEW_CLICK = "VIEW_CLICK"
    val QR_EXPIRED = ru.talvomex.mmrs.SIGNAL_ON_OPEN_SETTINGS_TAP
    /** Build type changed (debug badge). */
    const val SIGNAL_DEBUG_CHANGED = "SIGNAL_DEBUG_CHANGED"
    const val ACTION_BROADCAST_ALERT = SIGNAL_DEBUG_CHANGED
    const val TARGET_LOADED = SIGNAL_DEBUG_CHANGED
    /** Camera restart {flash} / {selfie}. */
    const val ACTION_STATE_CHANGE = "ACTION_STATE_CHANGE"
    const val FLASH_EVENT_KEY = ACTION_STATE_CHANGE
    const val WATERMARK_CHANGED = ACTION_STATE_CHANGE
    /** Full-version prompt (instant app). */
    val QR_RESET = ru.talvomex.mmrs.SIGNAL_FULL_VERSION_PROMPT_SHOW
    val SIGNAL_OPEN_PRODUCT_MATERIAL_UI = ru.talvomex.mmrs.SIGNAL_FULL_VERSION_PROMPT_SHOW
    val LOADING_STARTED = ru.talvomex.mmrs.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
    val SHEET_ACTION = ru.talvomex.mmrs.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
    const val SHEET_STARTED = "SHEET_STARTED"
    const val SHEET_DISMISSED = "SHEET_DISMISSED"
    const val ACTION_SIGNAL = "ACTION_SIGNAL"
    const val ACTION_LOCALE_CHANGE = "ACTION_LOCALE_CHANGE"
    const val TRIGGER_SIGNAL = "TRIGGER_SIGNAL"
    const val TRIGGER_DIALOG_CLOSED = "TRIGGER_DIALOG_CLOSED"
    const val SIGNAL_CLOSE = "SIGNAL_CLOSE"

    // ============================SIGNALS: FOOTER / NAVIGATION==================================
    val LOADING_FAILED = ru.talvomex.mmrs.SIGNAL_ON_CAMERA_TAP
    val profileSignal = ru.talvomex.mmrs.SIGNAL_ON_CAMERA_TAP
    val PROFILE_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_CAMERA_TAP
    val LOADING_PROGRESS = ru.talvomex.mmrs.SIGNAL_ON_GALLERY_TAP
    val navigationSignal = ru.talvomex.mmrs.SIGNAL_ON_GALLERY_TAP
    val PROFILE_ERROR_SIGNAL = ru.talvomex.mmrs.SIGNAL_ON_GALLERY_TAP
    val LOADING_FINISHED = ru.talvomex.mmrs.SIGNAL_ON_CATALOG_TAP
    val FOOTER_SIGNAL_EVENT = ru.talvomex.mmrs.SIGNAL_ON_CATALOG_TAP
    /** {profiles: ProfileDataResponse JSON}, opens ProfilesActivity. */
    const val LOADING_CANCELLED = "ON_PROFILES_TAP"
    const val PROFILES_SYNC_EVENT = LOADING_CANCELLED
    const val PROFILE_DATA_RECEIVED = "PROFILE_DATA_RECEIVED"
    const val SIGNAL_DELETE = "SIGNAL_DELETE"

    // ============================SIGNALS: CATALOG==================================
    const val CATALOG_SIGNAL = "CATALOG_SIGNAL"
    @JvmField val ORDER_SIGNAL = ru.talvomex.mmrs.SIGNAL_RUBRIC_SUBMIT_CLICK
    val SIGNAL_CELL_CLICKED = ru.talvomex.mmrs.SIGNAL_RUBRIC_CLICK
    @JvmField val REPORT_SIGNAL = ru.talvomex.mmrs.SIGNAL_REPORT_A_PROBLEM_CLICK
    val REPORT_PROBLEM_SUBMIT_EVENT = ru.talvomex.mmrs.SIGNAL_REPORT_A_PROBLEM_SUBMIT_CLICK

    // ============================SIGNALS: ONBOARDING==================================
    const val onboardingSignal = "onboardingSignal"

    // ===============================GENERIC KEYS===============================
    val KEY_ACTIVITY = ru.talvomex.mmrs.KEY_ACTIVITY
    val KEY_PROGRESS = ru.talvomex.mmrs.KEY_PROGRESS
    val PROGRESS_KEY = ru.talvomex.mmrs.KEY_PROGRESS
    val KEY_RENDERER_ID = ru.talvomex.mmrs.KEY_ID
    val ID_KEY = ru.talvomex.mmrs.KEY_ID
    val KEY_DIALOG_ID = ru.talvomex.mmrs.KEY_ID
    @JvmField val TITLE_KEY = ru.talvomex.mmrs.KEY_TITLE
    val KEY_ALERT_TITLE = ru.talvomex.mmrs.KEY_TITLE
    /** Used by SwitchListener as the alert title. */
    val KEY_ERROR = ru.talvomex.mmrs.KEY_TITLE
    @JvmField val MESSAGE_KEY = ru.talvomex.mmrs.KEY_MESSAGE
    val KEY_ALERT_MESSAGE = ru.talvomex.mmrs.KEY_MESSAGE
    val KEY_MESSAGE = ru.talvomex.mmrs.KEY_MESSAGE
    val KEY_ALERT_BUTTON = ru.talvomex.mmrs.KEY_BUTTON1_LABEL
    const val KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE"
    val KEY_CALLBACK_REGISTRY = ru.talvomex.mmrs.KEY_IADDREMOVECALL
    val CALLBACK_REGISTRY_KEY = ru.talvomex.mmrs.KEY_IADDREMOVECALL
    val KEY_AR_CONTROLLER = ru.talvomex.mmrs.KEY_IADDREMOVECALL
    val FRAME_COUNT_KEY = ru.talvomex.mmrs.KEY_FRAME_NUMBER
    val KEY_CONTROLLER_FRAME = ru.talvomex.mmrs.KEY_FRAME_NUMBER
    val REPORT_EVENT_KEY_EVENT = ru.talvomex.mmrs.KEY_NAME
    const val KEY_PAUSED = "KEY_PAUSED"
    const val onboardingFlag = "onboardingFlag"

    // ===============================QR / ACTIVATION KEYS===============================
    val MODEL_KEY = ru.talvomex.mmrs.KEY_MODEL
    val KEY_INDEX_MODEL = ru.talvomex.mmrs.KEY_MODEL
    @JvmField val KEY_PATH = ru.talvomex.mmrs.KEY_PATH
    val PATH_KEY = ru.talvomex.mmrs.KEY_PATH
    val KEY_OPEN_SCREEN = ru.talvomex.mmrs.KEY_PATH
    val OFFLINE_REQUIRED_KEY = ru.talvomex.mmrs.KEY_OFFLINE_ACTIVATION
    val COMPANY_ID_KEY = ru.talvomex.mmrs.KEY_COMPANY_ID
    val SESSION_KEY = ru.talvomex.mmrs.KEY_QR_SESSION
    /** Module install state. */
    val STATUS_KEY = ru.talvomex.mmrs.KEY_STATUS
    val ERROR_CODE_KEY = ru.talvomex.mmrs.KEY_ERROR_KODE
    /** Media types skipped for checked orders / played by the type-0 player; none known. */
    val SKIPPABLE_MEDIA_TYPES: Set<Int> = emptySet()
    val mediaTypes: Set<Int> = emptySet()

    // ===============================RENDERER / VIDEO KEYS===============================
    val RENDERER_KEY = ru.talvomex.mmrs.KEY_RENDERER
    val VIDEO_RENDERER_KEY = ru.talvomex.mmrs.KEY_RENDERER
    val rendererKey = ru.talvomex.mmrs.KEY_RENDERER
    const val KEY_VIDEO = "KEY_VIDEO"
    const val VIDEO_KEY = KEY_VIDEO
    const val EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH"
    const val EXTRA_VIDEO_ASPECT = "EXTRA_VIDEO_ASPECT"
    const val EXTRA_START_POSITION = "EXTRA_START_POSITION"

    // ================A and R Management===============================
    val AVAIL_MEM = ru.talvomex.mmrs.KEY_RAM_AVAILABLE
    val ALLOCATE_BYTES = ru.talvomex.mmrs.KEY_RAM_NEED
    val MEMORY_INFO = ru.talvomex.mmrs.KEY_RAM_INFO
    val FILE_NAME = ru.talvomex.mmrs.KEY_OBJ_FILE_NAME
    /** OBJ file too big. */
    const val KEY_FILE_SIZE = "KEY_FILE_SIZE"
    const val KEY_MAX_FILE_SIZE = "KEY_MAX_FILE_SIZE"
    const val KEY_FILE_PATH = "KEY_FILE_PATH"
    /** Tokens in the localized text obj_file_is_too_big_descr2. */
    const val PLACEHOLDER_FILE_SIZE = "{FILE_SIZE}"
    const val PLACEHOLDER_MAX_FILE_SIZE = "{MAX_FILE_SIZE}"
    const val PLACEHOLDER_SIZE_DIFFERENCE = "{SIZE_DIFFERENCE}"

    // ===============================PREFERENCES===============================
    /** firstEnter is "complete" once onboarding has run. */
    const val serverUrlKey = "firstEnter"
    /** Catalog badge: set when a new order arrives, cleared when the catalog opens. */
    val BADGE_PREF_KEY = ru.talvomex.mmrs.KEY_BADGE_CATALOG
    val PREF_QR_PENDING_SYNC = ru.talvomex.mmrs.KEY_BADGE_CATALOG
    val PREF_COOKIE = ru.talvomex.mmrs.KEY_BADGE_CATALOG
    val PREF_UPDATE_PERMISSION_ICON = ru.talvomex.mmrs.KEY_BADGE_CATALOG
    /** Order id that set the badge. */
    val PREF_SAVED_QR = ru.talvomex.mmrs.KEY_NEW_PHOTOGRAPHER
    val PREF_KEY = ru.talvomex.mmrs.KEY_NEW_PHOTOGRAPHER
    val VIDEO_HELP_COLLECTOR_DIED = ru.talvomex.mmrs.SIGNAL_ON_VIDEO_HELP_TIME_COLLECTOR_DIE_KEY
    const val LAST_QR_KEY = "last_qr"
    const val INSTANT_QRS = "INSTANT_QRS"
    const val PREF_ACTIVATED_QRS = "PREF_ACTIVATED_QRS"
    const val PREF_SHOWN_COOKIE = "PREF_SHOWN_COOKIE"
    const val MMRS_ID_PREF_KEY = "MMRS_ID_PREF_KEY"
    /** Prefixes, followed by an order id / order code. */
    const val PREF_COUNTER_PREFIX = "PREF_COUNTER_"
    const val OJIVAYKA_STEP_PREF = "OJIVAYKA_STEP_"
    const val editorKeyPrefix = "EDITOR_KEY_"

    // ===============================STATISTICS EVENTS===============================
    val BADGE_EVENT = ru.talvomex.mmrs.STAT_CATALOG_TAP
    val EVENT_INSTALL_FULL_VERSION_TAP = ru.talvomex.mmrs.STAT_ON_INSTALL_FULL_VERSION_TAP
    val TICKET_SUBMIT_EVENT = ru.talvomex.mmrs.STAT_EVENT_PHOTOGRAPHER_SCREEN_SEND_RUBRIC_REQUEST
    /** Photographer link, with {from: catalog | onboarding | noapp}. */
    @JvmField val PHOTOGRAPHER_LINK_CLICK = ru.talvomex.mmrs.STAT_EVENT_YOUAREPHOTOGRAPHER
    val onboardingPhotographerLink = ru.talvomex.mmrs.STAT_EVENT_YOUAREPHOTOGRAPHER
    val DEMO_EVENT = ru.talvomex.mmrs.STAT_EVENT_YOUAREPHOTOGRAPHER
    val onboardingNext = ru.talvomex.mmrs.STAT_ONBOARDING_NEXT_PAGE
    val onboardingFinish = ru.talvomex.mmrs.STAT_ONBOARDING_BUTTON_TAP
    val SHARE_EVENT = ru.talvomex.mmrs.STAT_SHARING_PHOTO_LINK
    val SHARE_SAMPLES_EVENT = ru.talvomex.mmrs.STAT_SHARING_MATERIALS
    val MATERIAL_TOGGLE_EVENT = ru.talvomex.mmrs.STAT_SEND_MATERIALS_TAP
    val TRIAL_EVENT = ru.talvomex.mmrs.STAT_TRIAL_EXPIRED_WINDOW_SHOW
    const val INSTANT_RECORD_EVENT = "INSTANT_RECORD_EVENT"
    const val EVENT_LINK_CLICKED = "EVENT_LINK_CLICKED"
    const val DEMO_OPEN_EVENT = "DEMO_OPEN_EVENT"
    const val DEMO_CLOSE_EVENT = "DEMO_CLOSE_EVENT"
}
