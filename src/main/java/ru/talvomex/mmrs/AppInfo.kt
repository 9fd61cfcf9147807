/*
 * Builds a multi-line text report about the running app and the device, for diagnostics. log reads
 * the application context's ApplicationInfo and shows its public flags twice: once as one binary
 * string and once bit by bit. It then adds split APK data, CPU ABIs from Build, package paths and
 * process data. Fields that need a newer SDK level than the device has fall back to fixed values
 * ("[]" or a zero mask). Everything is joined into one string and returned; this code does not log
 * or store it.
 */
package ru.talvomex.mmrs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

class AppInfo {

    companion object {
        val TAG = "CameraAR-ainf"
        /**
         * show info about the app
         */
        fun log(c: Context): String {
            // All data comes from the application context; if that is null, the method returns "no
            // activity" and reads no ApplicationInfo.
            val appContext = c.applicationContext
            if (appContext != null) {
                // flags is the public ApplicationInfo bit field; each FLAG_ entry below is read by
                // masking this one value.
                val flags = appContext.applicationInfo.flags
                // Binary form of the whole field, e.g. flags 6 prints "110". If bit 31
                // (FLAG_MULTIARCH) is set, the Int is negative and toString(2) prints a leading
                // minus sign and the magnitude, not 32 raw bits.
                val PF = flags.toString(2)
                val PGPF = 0.toString(2)
                var F = "-"
                // Each line prints flags and FLAG_X, the masked value, not a boolean: a set
                // FLAG_DEBUGGABLE prints 2 and a clear one prints 0. For entries gated on SDK_INT,
                // an older device masks with 0, so those lines always print 0 there whatever the
                // real bit.
                F += "\n                " +
                    "[00] FLAG_SYSTEM:                       ${flags and  ApplicationInfo.FLAG_SYSTEM                   }\n                " +
                    "[01] FLAG_DEBUGGABLE:                   ${flags and  ApplicationInfo.FLAG_DEBUGGABLE               }\n                " +
                    "[02] FLAG_HAS_CODE:                     ${flags and  ApplicationInfo.FLAG_HAS_CODE                 }\n                " +
                    "[03] FLAG_PERSISTENT:                   ${flags and  ApplicationInfo.FLAG_PERSISTENT               }\n                " +
                    "[04] FLAG_FACTORY_TEST:                 ${flags and  ApplicationInfo.FLAG_FACTORY_TEST             }\n                " +
                    "[05] FLAG_ALLOW_TASK_REPARENTING:       ${flags and  ApplicationInfo.FLAG_ALLOW_TASK_REPARENTING   }\n                " +
                    "[06] FLAG_ALLOW_CLEAR_USER_DATA:        ${flags and  ApplicationInfo.FLAG_ALLOW_CLEAR_USER_DATA    }\n                " +
                    "[07] FLAG_UPDATED_SYSTEM_APP:           ${flags and  ApplicationInfo.FLAG_UPDATED_SYSTEM_APP       }\n                " +
                    "[08] FLAG_TEST_ONLY:                    ${flags and  ApplicationInfo.FLAG_TEST_ONLY                }\n                " +
                    "[09] FLAG_SUPPORTS_SMALL_SCREENS:       ${flags and  ApplicationInfo.FLAG_SUPPORTS_SMALL_SCREENS   }\n                " +
                    "[10] FLAG_SUPPORTS_NORMAL_SCREENS:      ${flags and  ApplicationInfo.FLAG_SUPPORTS_NORMAL_SCREENS  }\n                " +
                    "[11] FLAG_SUPPORTS_LARGE_SCREENS:       ${flags and  ApplicationInfo.FLAG_SUPPORTS_LARGE_SCREENS   }\n                " +
                    "[12] FLAG_RESIZEABLE_FOR_SCREENS:       ${flags and  ApplicationInfo.FLAG_RESIZEABLE_FOR_SCREENS   }\n                " +
                    "[13] FLAG_SUPPORTS_SCREEN_DENSITIES:    ${flags and  ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES}\n                " +
                    "[14] FLAG_VM_SAFE_MODE:                 ${flags and  ApplicationInfo.FLAG_VM_SAFE_MODE             }\n                " +
                    "[15] FLAG_ALLOW_BACKUP:                 ${flags and  ApplicationInfo.FLAG_ALLOW_BACKUP             }\n                " +
                    "[16] FLAG_KILL_AFTER_RESTORE:           ${flags and  ApplicationInfo.FLAG_KILL_AFTER_RESTORE       }\n                " +
                    "[17] FLAG_RESTORE_ANY_VERSION:          ${flags and  ApplicationInfo.FLAG_RESTORE_ANY_VERSION      }\n                " +
                    "[18] FLAG_EXTERNAL_STORAGE:             ${flags and  ApplicationInfo.FLAG_EXTERNAL_STORAGE         }\n                " +
                    "[19] FLAG_SUPPORTS_XLARGE_SCREENS:      ${flags and  ApplicationInfo.FLAG_SUPPORTS_XLARGE_SCREENS  }\n                " +
                    "[20] FLAG_LARGE_HEAP:                   ${flags and  ApplicationInfo.FLAG_LARGE_HEAP               }\n                " +
                    "[21] FLAG_STOPPED:                      ${flags and  ApplicationInfo.FLAG_STOPPED                  }                 \n                " +
                    "[22] FLAG_SUPPORTS_RTL:                 ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_SUPPORTS_RTL                  else 0)}\n                " +
                    "[23] FLAG_INSTALLED:                    ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_INSTALLED                     else 0)}\n                " +
                    "[24] FLAG_IS_DATA_ONLY:                 ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_IS_DATA_ONLY                  else 0)}\n                " +
                    "[25] FLAG_IS_GAME:                      ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_IS_GAME                       else 0)}\n                " +
                    "[26] FLAG_FULL_BACKUP_ONLY:             ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_FULL_BACKUP_ONLY              else 0)}\n                " +
                    "[27] FLAG_USES_CLEARTEXT_TRAFFIC:       ${flags and (if(Build.VERSION.SDK_INT>=23) ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC        else 0)}\n                " +
                    "[28] FLAG_EXTRACT_NATIVE_LIBS:          ${flags and (if(Build.VERSION.SDK_INT>=23) ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS           else 0)}\n                " +
                    "[29] FLAG_HARDWARE_ACCELERATED:         ${flags and (if(Build.VERSION.SDK_INT>=23) ApplicationInfo.FLAG_HARDWARE_ACCELERATED          else 0)}\n                " +
                    "[30] FLAG_SUSPENDED:                    ${flags and (if(Build.VERSION.SDK_INT>=26) ApplicationInfo.FLAG_SUSPENDED                     else 0)}\n                " +
                    "[31] FLAG_MULTIARCH:                    ${flags and (if(Build.VERSION.SDK_INT>=21) ApplicationInfo.FLAG_MULTIARCH                     else 0)} \n            "
                F = F.trimIndent()

                // Stays "[]" below API 26. From API 26 on, a null splitNames array prints as
                // "[null]", because the safe call puts null into the template.
                var splitNames = "[]"
                // any//https://developer.android.com/reference/android/content/pm/PackageInfo.html#splitNames
                if (Build.VERSION.SDK_INT >= 26) {
                    splitNames = "[${appContext.applicationInfo.splitNames?.joinToString(", ")}]"
                }

                var spsrcDirs = "[]"
                // (>=21) :https://developer.android.com/reference/android/content/pm/ApplicationInfo.html#splitPublicSourceDirs
                if (Build.VERSION.SDK_INT >= 21) {
                    // Unlike splitNames above, a null array here keeps the "[]" default rather
                    // than printing "[null]".
                    val X = appContext.applicationInfo.splitPublicSourceDirs
                    if (X != null)
                        spsrcDirs = "[${X.joinToString(", ")}]"
                }

                var cpuABIs = "[]"
                // (>=21) ://https://developer.android.com/ndk/guides/abis.html#sa
                if (Build.VERSION.SDK_INT >= 21) {
                    // SUPPORTED_ABIS lists every ABI the device can run, most preferred first; the
                    // 32-bit and 64-bit lists below are split out of it the same way. All three
                    // stay "[]" below API 21.
                    cpuABIs = "[${Build.SUPPORTED_ABIS.joinToString(", ")}]"
                }

                var cpuABIs32 = "[]"
                // (>=21) ://https://developer.android.com/ndk/guides/abis.html#sa
                if (Build.VERSION.SDK_INT >= 21) {
                    cpuABIs32 = "[${Build.SUPPORTED_32_BIT_ABIS.joinToString(", ")}]"
                }

                var cpuABIs64 = "[]"
                // (>=21) ://https://developer.android.com/ndk/guides/abis.html#sa
                if (Build.VERSION.SDK_INT >= 21) {
                    cpuABIs64 = "[${Build.SUPPORTED_64_BIT_ABIS.joinToString(", ")}]"
                }

                var info = ""
                // trimMargin finds no "|" prefix on any line, so it only drops the blank first and
                // last lines and leaves the other lines indented as written. The F block is pasted
                // under PUBLIC_FLAGS with its own line breaks and spacing. sharedLibraryFiles
                // prints "[null]" when that array is null. splitNames and spsrcDirs already carry
                // their brackets and are wrapped in quotes here.
                info = ("\n                " +
                    "\n                " +
                    "    process&thread: ${MyApp.pt()}\n                " +
                    "    AppVersion: \"${c.getVersionAndBuildNumber()}\"\n                " +
                    "    CPU_ABI: \"${cpuABIs}\",\n                " +
                    "    CPU_32_ABI: \"${cpuABIs32}\",\n                " +
                    "    CPU_64_ABI: \"${cpuABIs64}\",\n                " +
                    "    public_flags: $PF, \n                " +
                    "    private_flags: $PGPF,\n                " +
                    "    packageName: \"${appContext.packageName}\",\n                " +
                    "    processName : \"${appContext.applicationInfo.processName}\",\n                " +
                    "    nativeLibraryDir : \"${appContext.applicationInfo.nativeLibraryDir}\",\n                " +
                    "    dataDir : \"${appContext.applicationInfo.dataDir}\",\n                " +
                    "    publicSourceDir : \"${appContext.applicationInfo.publicSourceDir}\",\n                " +
                    "    sharedLibraryFiles : \"[${appContext.applicationInfo.sharedLibraryFiles?.joinToString(", ")}]\",\n                " +
                    "    sourceDir : \"${appContext.applicationInfo.sourceDir}\",\n                " +
                    "    splitNames : \"${splitNames}\",\n                " +
                    "    splitPublicSourceDirs : \"${spsrcDirs}\"\n                " +
                    "    PUBLIC_FLAGS:[\n                " +
                    "        ${F}\n                " +
                    "    ]\n                " +
                    "").trimMargin()

                return info
            } else
                return "no activity"
        }
    }
}
