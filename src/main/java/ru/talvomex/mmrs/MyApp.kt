/*
 * Sets up process-wide state at application start and keeps it in the companion object for other
 * code, such as AlertDialogCreator reading currentActivity. onCreate first runs AppInitializer and
 * the base onCreate, then records the process name. In a process whose name contains "Metrica" it
 * stops there; elsewhere it sets instance, resumes logcat recording, logs a block of application
 * and device details, initializes Metrica and registers the lifecycle tracker. ProcessName
 * resolves the process name through the platform on API 28 and newer and through reflection before
 * that, and pt() formats process and thread details for the log.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import appbase.AppInitializer
import appbase.BaseApplication
import app.logging.LogcatRecorder
import com.yandex.metrica.push.YandexMetricaPush
import ru.talvomex.appmetricapush.MetricaImpl
import java.lang.ref.WeakReference

class MyApp : BaseApplication() {

    /**
     * Only delegates to the base class; it runs before onCreate, so none of the setup below has
     * happened yet.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    /**
     * Sets up logging, logs the application info, starts Metrica and the activity lifecycle callbacks
     */
    override fun onCreate() {
        // Runs before the process check below, so it runs in every process of the app, including
        // one whose name contains "Metrica".
        AppInitializer.initialize(this)
        super.onCreate()

        val currentProcessName = ProcessName.getProcessName()
        // Stored before the early return, so the companion's processName is set in every process.
        processName = currentProcessName
        // When the process name contains "Metrica", onCreate stops here. In that
        // process instance stays null, and logging, Metrica and the lifecycle callbacks
        // are never set up.
        if (currentProcessName.contains("Metrica"))
            return

        // Set only past the process check, so MyApp.instance stays null in a process that returned
        // early.
        instance = this
        // The stored state is read twice: once for this log line and once for the check below.
        Log.w("CameraAR-appl", "logcat recordingState is: ${0.loadVar("logcatrecording")}")
        // Only a stored value of exactly 1 resumes recording; any other value leaves it off at
        // start.
        if (0.loadVar("logcatrecording") == 1) {
            // resume logcat recording if it was left on
            LogcatRecorder.RecordingControl.startRecord(false)
            LogcatRecorder.RecordingControl.saveRecordingState(2)
        }
        Log.w("CameraAR-appl", "--------------LOG_APP_START--------------")
        // write into the log some debug info
        val info = if (applicationContext == null) "no activity" else applicationContext.run {
            // Radix 2 prints the flag bits without leading zeros: flags of 5 (FLAG_SYSTEM and
            // FLAG_HAS_CODE) give "101", and a value with bit 31 set prints with a minus sign.
            val publicFlags: String = java.lang.Integer.toString(applicationInfo.flags, 2)
            // Formats the constant 0, so private_flags always logs "0".
            val privateFlags: String = java.lang.Integer.toString(0, 2)
            // Each line ANDs the flags with one constant, so it prints 0 or that constant's own
            // value, not 1: a set FLAG_HAS_CODE prints 4. Lines behind an SDK check print 0 on
            // older devices whatever the bit. Because the first line "-" has no indent, trimIndent
            // finds a common indent of zero, so the lines keep their leading spaces.
            val publicFlagsInfo = """-
                [00] FLAG_SYSTEM:                       ${applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM}
                [01] FLAG_DEBUGGABLE:                   ${applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE}
                [02] FLAG_HAS_CODE:                     ${applicationInfo.flags and ApplicationInfo.FLAG_HAS_CODE}
                [03] FLAG_PERSISTENT:                   ${applicationInfo.flags and ApplicationInfo.FLAG_PERSISTENT}
                [04] FLAG_FACTORY_TEST:                 ${applicationInfo.flags and ApplicationInfo.FLAG_FACTORY_TEST}
                [05] FLAG_ALLOW_TASK_REPARENTING:       ${applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_TASK_REPARENTING}
                [06] FLAG_ALLOW_CLEAR_USER_DATA:        ${applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA}
                [07] FLAG_UPDATED_SYSTEM_APP:           ${applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP}
                [08] FLAG_TEST_ONLY:                    ${applicationInfo.flags and ApplicationInfo.FLAG_TEST_ONLY}
                [09] FLAG_SUPPORTS_SMALL_SCREENS:       ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_SMALL_SCREENS}
                [10] FLAG_SUPPORTS_NORMAL_SCREENS:      ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_NORMAL_SCREENS}
                [11] FLAG_SUPPORTS_LARGE_SCREENS:       ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS}
                [12] FLAG_RESIZEABLE_FOR_SCREENS:       ${applicationInfo.flags and ApplicationInfo.FLAG_RESIZEABLE_FOR_SCREENS}
                [13] FLAG_SUPPORTS_SCREEN_DENSITIES:    ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES}
                [14] FLAG_VM_SAFE_MODE:                 ${applicationInfo.flags and ApplicationInfo.FLAG_VM_SAFE_MODE}
                [15] FLAG_ALLOW_BACKUP:                 ${applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP}
                [16] FLAG_KILL_AFTER_RESTORE:           ${applicationInfo.flags and ApplicationInfo.FLAG_KILL_AFTER_RESTORE}
                [17] FLAG_RESTORE_ANY_VERSION:          ${applicationInfo.flags and ApplicationInfo.FLAG_RESTORE_ANY_VERSION}
                [18] FLAG_EXTERNAL_STORAGE:             ${applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE}
                [19] FLAG_SUPPORTS_XLARGE_SCREENS:      ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_XLARGE_SCREENS}
                [20] FLAG_LARGE_HEAP:                   ${applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP}
                [21] FLAG_STOPPED:                      ${applicationInfo.flags and ApplicationInfo.FLAG_STOPPED}                 
                [22] FLAG_SUPPORTS_RTL:                 ${applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_RTL}
                [23] FLAG_INSTALLED:                    ${applicationInfo.flags and ApplicationInfo.FLAG_INSTALLED}
                [24] FLAG_IS_DATA_ONLY:                 ${applicationInfo.flags and ApplicationInfo.FLAG_IS_DATA_ONLY}
                [25] FLAG_IS_GAME:                      ${applicationInfo.flags and ApplicationInfo.FLAG_IS_GAME}
                [26] FLAG_FULL_BACKUP_ONLY:             ${applicationInfo.flags and ApplicationInfo.FLAG_FULL_BACKUP_ONLY}
                [27] FLAG_USES_CLEARTEXT_TRAFFIC:       ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) applicationInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC else 0}
                [28] FLAG_EXTRACT_NATIVE_LIBS:          ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) applicationInfo.flags and ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS else 0}
                [29] FLAG_HARDWARE_ACCELERATED:         ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) applicationInfo.flags and ApplicationInfo.FLAG_HARDWARE_ACCELERATED else 0}
                [30] FLAG_SUSPENDED:                    ${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationInfo.flags and ApplicationInfo.FLAG_SUSPENDED else 0}
                [31] FLAG_MULTIARCH:                    ${applicationInfo.flags and ApplicationInfo.FLAG_MULTIARCH} 
            """.trimIndent()
            // Below API 26 the field is not read. When splitNames is null, the let yields null and
            // the template prints "[null]", unlike the "[]" that splitPublicSourceDirs gives for
            // null.
            val splitNames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                "[${applicationInfo.splitNames?.let { it.joinToString(", ") }}]"
            } else {
                "[]"
            }
            val splitPublicSourceDirs = applicationInfo.splitPublicSourceDirs?.let { "[${it.joinToString(", ")}]" } ?: "[]"
            // The device ABI lists are joined, for example "[arm64-v8a, armeabi-v7a]"; an empty
            // list prints "[]".
            val cpuAbi = "[${Build.SUPPORTED_ABIS.joinToString(", ")}]"
            val cpu32Abi = "[${Build.SUPPORTED_32_BIT_ABIS.joinToString(", ")}]"
            val cpu64Abi = "[${Build.SUPPORTED_64_BIT_ABIS.joinToString(", ")}]"
            // Retries the lookup when the name stored at startup came back empty, so that pt()
            // below, which reads the companion's processName, can show it.
            if (processName.isNullOrEmpty()) {
                processName = ProcessName.getProcessName()
            }
            val processThreadInfo = pt()
            val appVersion = this@MyApp.getVersionAndBuildNumber()
            // A null array makes this null, which the template below prints as "[null]".
            val sharedLibraryFiles = applicationInfo.sharedLibraryFiles?.let { it.joinToString(", ") }
            // trimMargin finds no "|" margin here, so the lines keep their indentation and only
            // the blank first and last lines are dropped.
            return@run """
                
                    process&thread: $processThreadInfo
                    AppVersion: "$appVersion"
                    CPU_ABI: "$cpuAbi",
                    CPU_32_ABI: "$cpu32Abi",
                    CPU_64_ABI: "$cpu64Abi",
                    public_flags: $publicFlags, 
                    private_flags: $privateFlags,
                    packageName: "$packageName",
                    processName : "${applicationInfo.processName}",
                    nativeLibraryDir : "${applicationInfo.nativeLibraryDir}",
                    dataDir : "${applicationInfo.dataDir}",
                    publicSourceDir : "${applicationInfo.publicSourceDir}",
                    sharedLibraryFiles : "[$sharedLibraryFiles]",
                    sourceDir : "${applicationInfo.sourceDir}",
                    splitNames : "$splitNames",
                    splitPublicSourceDirs : "$splitPublicSourceDirs"
                    PUBLIC_FLAGS:[
                        $publicFlagsInfo
                    ]
                """.trimMargin()
        }
        // The whole multi-line block goes out as one warning, between the start and end marker
        // lines.
        Log.w("CameraAR-appl", info)
        Log.w("CameraAR-appl", "--------------LOG_APP_END--------------")

        // Metrica is initialized only after the diagnostic block has been logged.
        initMetrica()

        registerActivityLifecycleCallbacks(LifecycleTracker())
    }

    /**
     * Stores the push token under the "push_token" preference: token, or the push service's own
     * token when null. Nothing is stored while no token is known.
     */
    fun updatePushToken(token: String?) {
        (token ?: YandexMetricaPush.getToken())?.let { "push_token".saveStringVar(it) }
    }

    /**
     * Fired when the application terminate and are no longer running
     */
    override fun onTerminate() {
        super.onTerminate()
    }

    /**
     * Object instance to get the current thread process by name
     */
    object ProcessName {
        /**
         * Gets the name of the current process.
         * @return Returns the current process name, an empty string if it cannot be determined
         */
        fun getProcessName(): String {
            // On API 28 and newer the platform call is used, and a null result becomes an empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Application.getProcessName() ?: ""
            }
            //use reflection
            try {
                // currentProcessName is a static method, hence invoke(null); a result that is not
                // a String becomes an empty string.
                return Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName")
                    .invoke(null).let { it as? String } ?: ""
            } catch (e: Exception) {
                // Any Exception from the lookup is logged, and the method falls through to the
                // empty result.
                Log.e("CameraAR-appl", "$e")
            }
            // An empty name does not contain "Metrica", so onCreate treats that process like the
            // main one and continues.
            return ""
        }
    }

    /**
     * These fields are process-wide statics, shared by every caller in the same process; each
     * process of the app has its own copies.
     */
    companion object {
        const val TAG = "CameraAR-appl"

        /**
         * Process and calling thread, as logged at start: processName, processID, Process.is64Bit
         * and threadID.
         */
        fun pt(): String {
            // Process.is64Bit needs API 23; older devices report "? (SDK < M)".
            val is64Bit = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.os.Process.is64Bit()) "Yes" else "No"
            } else {
                "? (SDK < M)"
            }
            // Reads the companion's processName, which prints "null" when null and nothing when
            // empty, for example "(processName: , processID: 1234, Process.is64Bit: Yes, threadID:
            // 2)".
            return "(processName: $processName, processID: ${android.os.Process.myPid()}, " +
                    "Process.is64Bit: $is64Bit, threadID: ${Thread.currentThread().id})"
        }

        /**
         * Activity shown at the moment (held as a weak reference, so it can be garbage collected)
         */
        var currentActivity: WeakReference<Activity>? = null

        /**
         * Metrica instance: MetricaImpl, or the MetricaDefault stub when it can't be created
         * @see        MetricaDefault
         */
        var metrica: Metrica? = null
        /**
         * MyApp is an instance of the application
         */
        @JvmField
        var instance: MyApp? = null
        /**
         * holds the process name where instance of the application are placed to work
         */
        var processName: String? = ""

        var wasStarted = false

        /**
         * sets to true in initMetrica()
         * @see MyApp.initMetrica
         */
        var metricaStarted = false

        /**
         * initializes the Metrica instance, falling back to the stub when MetricaImpl can't be created
         */
        fun initMetrica() {
            // Set before the attempt, so it is true even when the stub is used.
            metricaStarted = true
            // Only Exception subclasses lead to the stub; an Error thrown while constructing
            // MetricaImpl propagates out of initMetrica and onCreate.
            try {
                metrica = MetricaImpl()
                Log.w("CameraAR-appl", "MyApp.initMetrica() success (ru.talvomex.appmetricapush.MetricaImpl)")
            } catch (e: Exception) {
                metrica = MetricaDefault()
                Log.w("CameraAR-appl", "MyApp.initMetrica() error (ru.talvomex.appmetricapush.MetricaImpl). Fallback to stub.")
            }
            // metrica was just assigned on both paths, so initOnce is called on either MetricaImpl
            // or the stub.
            metrica?.initOnce()
        }
    }

}
