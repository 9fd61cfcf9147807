/*
 * Makes sure the native library libGarreTix.so for the device's ABI is present, downloading a
 * per-ABI zip and unpacking it into a native-library directory when needed.
 * processDownloadingSoFiles chooses the ABI and target directory, then
 * downloadSoFilesIfNeedOperation runs downloadSoFilesIfNeed on a new thread and can wait for it.
 * isSoFilesDownloaded makes the same directory and ABI choice without downloading, so the two must
 * stay in step. A finished install is marked by an empty file named after the zip plus ".txt", and
 * it counts only when libGarreTix.so also has its exact expected size.
 */
package ru.talvomex.mmrs

import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import java.util.concurrent.atomic.AtomicBoolean

class SoDownloader {

    companion object {
        val TAG = "CameraAR-sodo"

        // Selects the download URL prefix and the expected libGarreTix.so sizes
        val GARRETIX_VERSION = 23

        // Expected libGarreTix.so sizes per ABI and GarreTix version
        private fun checkSoFile(isArmv7: Boolean, sdkVersion: Int, soFile: File): Boolean {
            // Exactly one of four sizes is accepted. For example, with 32-bit ARM and version 23
            // only 8932412 bytes passes. A missing file has length 0, so it always fails.
            if (isArmv7) {
                if (sdkVersion == 44) {
                    if (soFile.length() != 8787548L) return false
                }
                else {
                    if (soFile.length() != 8932412L) return false
                }
            }
            else {
                if (sdkVersion == 44) {
                    if (soFile.length() != 12029680L) return false
                }
                else {
                    if (soFile.length() != 11560856L) return false
                }
            }

            return true
        }

        /**
         * The marker is checked first because it is written only after a full unpack; a correctly
         * sized .so alone is not enough.
         */
        private fun isOk(metaFile: File, soFile: File, isArmv7: Boolean, sdkVersion: Int): Boolean {
            if (!metaFile.exists()) return false

            return checkSoFile(isArmv7, sdkVersion, soFile)
        }

        /**
         * Returns null when MyApp.self, its context or its applicationInfo is missing, so callers
         * see three states rather than two.
         */
        fun isSoFilesDownloaded(): Boolean? {
            MyApp.self?.applicationContext?.applicationInfo?.let { appInfo ->
                MyApp.self?.applicationContext?.let { context ->
                    var path_to_native_libs: String = MyApp.self?.applicationContext?.applicationInfo?.nativeLibraryDir ?: ""
                    var isArmv7 = false

                    // This branch forces 32-bit and keeps nativeLibraryDir as the directory, which
                    // matches passing a null path to downloadSoFilesIfNeed.
                    if (isOldInstant(context)) {
                        isArmv7 = true
                    }
                    else if (isNewInstant(context)) {
                        isArmv7 = true
                        path_to_native_libs = appInfo.dataDir
                    }
                    else {
                        // On API 21 and up, the primary ABI decides. Any name without "64", such
                        // as "armeabi-v7a", counts as 32-bit. Below API 21 it is always 32-bit.
                        isArmv7 = if (Build.VERSION.SDK_INT >= 21) {
                            Build.SUPPORTED_ABIS[0].contains("64") == false
                        }
                        else true

                        path_to_native_libs = appInfo.dataDir
                    }

                    val garretix_ver = GARRETIX_VERSION

                    val nativeLibrariesDirName = path_to_native_libs
                    val fileName = if (isArmv7) "armeabi-v7a" else "arm64-v8a"
                    val fileNameZip = "$fileName.zip"
                    val fileNameCheck = "$nativeLibrariesDirName/$fileNameZip"

                    val zipFile = File(fileNameCheck)
                    // The marker path is the zip path plus ".txt", for example
                    // "<dataDir>/arm64-v8a.zip.txt".
                    val soFileMeta = File("${zipFile.path}.txt")

                    return isOk(soFileMeta, File("$nativeLibrariesDirName/libGarreTix.so"), isArmv7, garretix_ver)
                }
            }

            return null
        }
    }

    /**
     * Only 44 gets a subfolder. With GARRETIX_VERSION at 23 the prefix is empty.
     */
    private fun getSDKVersionPrefixForURL(sdkVersion: Int): String {
        return when (sdkVersion) {
            44 -> "garretix44/"
            else -> ""
        }
    }

    private fun downloadSoFilesIfNeed(isArmv7: Boolean = true, path_to_native_libs: String? = null): Boolean {
        val garretix_ver = GARRETIX_VERSION

        val fileName = if (isArmv7) "armeabi-v7a" else "arm64-v8a"
        val fileNameZip = "$fileName.zip"
        val fileNameZipURL = "https://files.example/files/android/instantapps-1/${getSDKVersionPrefixForURL(garretix_ver)}$fileNameZip"

        MyApp.self?.applicationContext?.let { context ->
            val path_to_native_libs_2 = if (path_to_native_libs == null) {
                // A null path falls back to nativeLibraryDir, or to "" when applicationInfo is
                // missing.
                context.applicationInfo?.nativeLibraryDir ?: ""
            }
            else path_to_native_libs

            val nativeLibrariesDirName = path_to_native_libs_2
            val fileNameCheck = "${nativeLibrariesDirName}/$fileNameZip"
            val fileCheck = File(fileNameCheck)
            val fileCheckMeta = File("${fileCheck.path}.txt")
            val soFile = File("$nativeLibrariesDirName/libGarreTix.so")

            // When the marker and size check already pass, it returns true without any network
            // access.
            if (isOk(fileCheckMeta, soFile, isArmv7, garretix_ver)) {
                Log.w(TAG, "$fileNameZip skip download (" +
                        "savedSoFile (${humanReadableByteCount(soFile.length())}): ${if (soFile.exists()) "exist" else "doesn't exist"} in \"${soFile}\", " +
                        "savedZipFileMeta: ${if (!fileCheckMeta.exists()) "doesn't exist" else "exist"} in \"${fileCheckMeta}\")  ")

                return true
            }
            else {
                Log.w(TAG, "$fileNameZip need download (" +
                        "savedSoFile (${humanReadableByteCount(soFile.length())}): ${if (soFile.exists()) "exist" else "doesn't exist"} in \"${soFile}\", " +
                        "savedZipFileMeta (${humanReadableByteCount(fileCheckMeta.length())}): ${if (!fileCheckMeta.exists()) "doesn't exist" else "exist"} in \"${fileCheckMeta}\") ")
            }

            // The start time and the tick counter only feed the log lines.
            val time_start = System.currentTimeMillis()
            fun ticks_t(): Long = System.currentTimeMillis() - time_start

            var ticks_i = 0

            try {
                var percentStr = ""

                getRequestExpectedFile(fileNameZipURL, fileCheck, {
                    Log.w(TAG, "$fileNameZip download success: $it (elapcedTime: ${ticks_t()} ms, progresTicks: $ticks_i)")
                }, { downloadedBytes, totalBytesToDownload ->
                    ticks_i += 1
                    // coerceAtLeast(1) stops a division by zero when the total is 0. For example,
                    // 512 of 2048 bytes gives "25.000".
                    percentStr = String.format("%.3f", ((downloadedBytes.toDouble() * 100.0 / totalBytesToDownload.coerceAtLeast(1).toDouble())))
                    Log.w(TAG, "$fileNameZip download bytes: $downloadedBytes / $totalBytesToDownload ($percentStr %)")
                }, null, null)
            }
            catch (e: Exception) {
                // Any download exception returns false before unpacking. No marker is written, so
                // the next call tries again.
                Log.e(TAG, "$fileNameZip download error: $e elapcedTime: ${ticks_t()} ms, ticks: $ticks_i")
                return false
            }

            try {
                // use closes the archive even when an entry fails and the method returns early.
                ZipFile(fileCheck).use { zipFile ->
                    Collections.list(zipFile.entries()).let { zip ->
                        zip.iterator().let { zipIt ->
                            while (zipIt.hasNext()) {
                                try {
                                    val zipIt_next = zipIt.next()

                                    Log.w(TAG, "$fileNameZip unzip... \"${zipIt_next.name}\"")

                                    try {
                                        // Only the last path segment of each entry is kept, so
                                        // entries in subfolders land flat in the target directory
                                        // and entries with the same name overwrite each other.
                                        val fileName = File(zipIt_next.name).name
                                        zipFile.getInputStream(zipIt_next).use { input ->
                                            FileOutputStream(File(nativeLibrariesDirName, fileName)).use { output ->
                                                input.copyTo(output)
                                            }
                                        }

                                        Log.w(TAG, "$fileNameZip unzip...: \"${zipIt_next.name}\" to \"${nativeLibrariesDirName}/$fileName\"")
                                    }
                                    catch (e: Exception) {
                                        Log.e(TAG, "$fileNameZip unzip...: \"${zipIt_next.name}\" Error: ${e.message ?: ""}")
                                        // One failing entry ends the whole unpack with false.
                                        // Files already written stay, and the marker is not
                                        // created.
                                        return false
                                    }
                                }
                                catch (e: Exception) {
                                    Log.e(TAG, "$fileNameZip unzip...: Error: $e")
                                    return false
                                }
                            }
                        }
                    }
                }
            }
            catch (e: Exception) {
                Log.e(TAG, "$fileNameZip unzip...: Error: $e")
                return false
            }

            // The zip is removed after a successful unpack. A delete that returns false is only
            // logged, but an exception returns false before the marker is written.
            if (fileCheck.exists()) {
                try {
                    if (fileCheck.delete()) Log.w(TAG, "$fileNameZip remove downloaded zip: success")
                    else Log.w(TAG, "$fileNameZip remove downloaded zip: not deleted")
                }
                catch (e: Exception) {
                    Log.w(TAG, "$fileNameZip remove downloaded zip error: ${e.message}")
                    return false
                }
            }

            // The marker is created last, so its presence means every step before it succeeded. If
            // creation fails, this is only logged and true is still returned, so the next check
            // downloads again.
            try {
                fileCheckMeta.createNewFile()
                Log.w(TAG, "$fileNameZip create meta file: success")
            }
            catch (e: Exception) {
                Log.w(TAG, "$fileNameZip create meta file error: $e")
            }

            Log.w(TAG, "savedZipFile.totalSpace: ${fileCheck.totalSpace}, savedZipFileMeta.totalSpace: ${fileCheckMeta.totalSpace}")

            return true
        }

        // Reached only when there is no application context.
        return false
    }

    /**
     * The boolean from downloadSoFilesIfNeed is dropped; callers learn the outcome through
     * isSoFilesDownloaded.
     */
    private fun downloadSoFilesIfNeedOperation(isArmv7: Boolean = true, path_to_native_libs: String? = null, threadBlocking: Boolean = true) {
        // AtomicBoolean makes the worker's completion visible to the waiting thread.
        val complete = AtomicBoolean(false)

        thread {
            downloadSoFilesIfNeed(isArmv7, path_to_native_libs)
            // Set after the download returns, whether it succeeded or failed.
            complete.set(true)
        }

        if (threadBlocking) {
            // Polls every millisecond until the worker finishes. With threadBlocking false, the
            // call returns at once while the worker keeps running.
            while (complete.get() == false) {
                Thread.sleep(1)
            }
        }
    }

    /**
     * Entry point. It does nothing when MyApp.self, its context or its applicationInfo is missing.
     */
    fun processDownloadingSoFiles(threadBlocking: Boolean = true) {
        MyApp.self?.applicationContext?.applicationInfo?.let { appInfo ->
            MyApp.self?.applicationContext?.let { context ->
                if (isOldInstant(context)) {
                    downloadSoFilesIfNeedOperation(true, null, threadBlocking)
                }
                else if (isNewInstant(context)) {
                    downloadSoFilesIfNeedOperation(true, appInfo.dataDir, threadBlocking)
                }
                else {
                    // Same ABI rule as in isSoFilesDownloaded; changing one without the other
                    // would make the check look in the wrong place.
                    val isArmv7 = if (Build.VERSION.SDK_INT >= 21) {
                        Build.SUPPORTED_ABIS[0].contains("64") == false
                    }
                    else true

                    downloadSoFilesIfNeedOperation(isArmv7, appInfo.dataDir, threadBlocking)
                }
            }
        }
    }
}
