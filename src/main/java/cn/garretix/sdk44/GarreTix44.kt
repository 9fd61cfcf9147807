/*
 * Implements the engine contract over Engine: it resolves the key (resource first, built-in
 * otherwise), initializes the engine for an activity, forwards resume and pause, hands out the
 * shared controller, and profiles a frame with named timestamps. tickTime appends to three
 * parallel lists. logTimes turns consecutive gaps into durations and percentages and logs them
 * only when the frame totals at least 50 ms, and resetNanoTimes empties the lists. A measured
 * frame therefore takes a reset, then ticks, then logTimes.
 */
package cn.garretix.sdk44

import app.activation.AppConstants

import android.os.Build
import android.util.Log

import cn.garretix.Engine
import cn.garretix.sdk.IGarreTix
import cn.garretix.sdk.IGarreTixController

import java.util.ArrayList

import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.json

import android.app.Activity

class GarreTix44 : IGarreTix {
    /**
     * Counts logTimes calls, including those that log nothing, since it is incremented before the
     * duration check.
     */
    private var frameCount = 0
    companion object {
        @JvmStatic
        val TAG = "CameraAR"
        val MIN_FRAME_TIME_TO_LOG = 50000000L //50 ms: 3 frames at 60 fps or 6 frames at 120 fps
    }
    private val KEY = "WUi/WV1bp0VFPfXqLHa8yFqaecSmQzyMgHKXIml6iXJdao9vaWeYIiYrjWx5Yp9hcm2eLn16mHJzf6xncWiFbDJqg20+Jc5tfXqYZW5CiXlVbc46LSXObHVqiW5vbJ8iJlKXIn58gmRwbKVkbyvWW0ElznZ9e4Vhcn2fIiZSzmNzZIF1cmCYeT5UwCJsZY10emaebW8r1ls+foVueGabcz4lzm19as5dMCuBb3h8gGVvK9ZbPnqJbm9swklxaItlSHuNY3dggmc+Jc5zeWefZTJKgG9pbb5lf2aLbnV9hW9yK8Aib2yCc3knvmV/Zp5kdWeLIjArn2VyeokuU2uGZX99uHJ9aodpcm7OLD56iW5vbMJTaXuKYX9suHJ9aodpcm7OLD56iW5vbMJTbGiec3lanGFoYI1sUWicIjArn2VyeokuUWaYaXNnuHJ9aodpcm7OLD56iW5vbMJEeWefZU95jXR1aIBNfXnOLD56iW5vbMJDXU24cn1qh2lybs4sPnqJbm9swk5zXo10eXuBYW5izl0wK4l4bGCeZUhggWVPfY1tbCvWbmllgCw+YJ9Mc2qNbD4zimFweol9MHLOYmlniGx5QIhzPjO3Im58wmFueZ5veHyPdHVmgi5xZJ5zPlTAImponml9Z5hzPjO3In9mgW1pZ4V0ZSuxLD55gGFob4NycXrOOkcrjW54e4NpeCuxLD5kg2RpZYlzPjO3Im9sgnN5J6VtfW6JVG5oj2t1Z4siMCufZXJ6iS5fZYN1eFuJY3NugmloYINuPiXOc3lnn2UyW4ljc3uIaXJuziw+eolub2zCT35jiWNoXZ5hf2KFbnsrwCJvbIJzeSe/dW5vjWN5XZ5hf2KFbnsrwCJvbIJzeSe/cH17n2VPeY10dWiATX15ziw+eolub2zCTXN9hW9yXZ5hf2KFbnsrwCJvbIJzeSeoZXJ6iVNsaJhpfWWhYWwrwCJvbIJzeSevQVhdnmF/YoVueyvAIm9sgnN5J6JvS2iYZW5kjXJ3K7EsPmyUcHV7iVR1ZIlTaGiBcD4zgnVwZcAidXqgb39ogCImb41sb2yRLGcrjnVybYBlVW2fIiZSznJpJ41ybHuDZGlqmGlzZ8JtcXufIkElznZ9e4Vhcn2fIiZSzmNzZIF1cmCYeT5UwCJsZY10emaebW8r1ls+YINzPlTAInFmiHVwbJ8iJlLOc3lnn2UyQIFhe2y4cn1qh2lybs4sPnqJbm9swkNwZplkTmyPb3tnhXR1ZoIiMCufZXJ6iS5ObI9vbm2FbnsrwCJvbIJzeSejYnZsj3RIe41jd2CCZz4lznN5Z59lMlqZcnpoj2VIe41jd2CCZz4lznN5Z59lMlqcYW56iVNsaJhpfWWhYWwrwCJvbIJzeSehb2hgg25Ie41jd2CCZz4lznN5Z59lMk2Jbm9sv3B9fYVhcESNcD4lznN5Z59lMkqtREh7jWN3YIJnPiXOc3lnn2UyR4NXfX2JcnFonms+VMAieXGcaW5suGlxbL90fWScIiZnmWxwJc5pb0WDY31lzjp6aIBzeXSxfWiym+5kidAEumhFU/qC+JewRYAdF/FACMdU8ukv4AOkjTd5IgCN+xTbYSEsuYbDDBPcWouMpmuy7ZlVQhsAuPEvdVIZiOD/uQW+JJxIasaBTPAqof0EmSmvpWopxGIusICPBSVD3eeJht1/9XnZb4fQPyPXOSDQdtMZ1FAa/qY3DS+mctc8Qkg9U70YDsMv6x3SuSUBAD1BeqLj2cLMHF0JcqNAI4e9fnIa9YxlJvCqXosx8KKDlw/RuuI2897DZafyRVb8PEdMB0xW1wYNvE6FdCoxxDbv83v2Ed/AaQjzhBbbYA2MMFuwosGSZjA8U+vN9cWsywm6rL8ZeRwJ7AA="
    /**
     * Prefers the localized garretix_key resource over the built-in KEY. A lookup that returns the
     * resource name itself is treated as absent.
     */
    override fun getKey() : String {
        var key = KEY
        val key1 = getLocalizedString("garretix_key")
        if (key1 != "garretix_key") {
            key = key1
        }
        return key
    }
    override fun processAREngine(c: Activity, key: String): Boolean {
        Log.w(TAG, "processAREngine2() ENTER")
        val cj = json
        val filesDir = if (c.isInstantApp && (Build.VERSION.SDK_INT < 26))
            c.applicationInfo.nativeLibraryDir
        else
            c.applicationInfo.dataDir
        Log.w(TAG, "processAREngine2()  Build.VERSION.SDK_INT (${Build.VERSION.SDK_INT}) ${if (Build.VERSION.SDK_INT<26) "<" else ">="} Build.VERSION_CODES.O (26)")
            val s = AppConstants.initCode
            // A failed Engine.initialize is only logged, and the method still returns true.
            if (!Engine.initialize(c, key)) {
                Log.e(TAG, "Initialization Failed.")
            } else
                Log.w(TAG, "processAREngine() " + "initializeWithoutSoLibraryLoad() success")
        return true
    }

    override fun engineOnResume() {
        Engine.onResume()
    }

    override fun engineOnPause() {
        Engine.onPause()
    }

    override fun processARController(c: Activity): IGarreTixController {
        // Reuses the shared controller when present, otherwise constructs a GarreTix44Controller;
        // in both cases its ct is rebound to the calling activity.
        var ar: IGarreTixController? = IGarreTixController.sharedInstance
        if (null == ar)
            ar = GarreTix44Controller(c)
        ar?.ct = c
        return ar!!
    }

    override fun resetNanoTimes() {
        // Clears all three timing lists so the next tickTime starts a new frame at index 0.
        nanotimes.clear()
        nanotimeNames.clear()
        nanotimesPercent.clear()
    }


    override fun tickTime (name:String) {
        // The three lists grow in step, so index i of each refers to the same tick; the percent
        // slot starts at 0 and is filled in by logTimes.
        nanotimes.add(System.nanoTime())
        nanotimeNames.add(name)
        nanotimesPercent.add(0)
    }

    override fun logTimes() {
        var log = "FRAME: ${frameCount++}"
        // With fewer than two ticks, last is 0 or -1, so the loop below is empty, sumTime stays 0
        // and the method returns without logging.
        val last = nanotimes.size - 1
        var sumTime: Long = 0
        var maxTime: Long = 0
        var maxTimeAt = 0
        //for loop on set times differencing with previous one
        for (i in 1..last) {
            val diffTime: Long = nanotimes[i] - nanotimes[i - 1]
            if (maxTime < diffTime) {
                maxTime = diffTime
                maxTimeAt = i
            }
            sumTime += diffTime
            // Index 0 keeps 0 because the first tick has no predecessor.
            nanotimesPercent[i] = diffTime
        }
        //skip short frames
        if (sumTime < MIN_FRAME_TIME_TO_LOG)
            return
        log += " totalTime: ${sumTime / 1000000} ms"
        //normalize array to percents
        val p = nanotimesPercent.size - 1
        for (i in 0..p) {
            // Integer division truncates: gaps of 30, 15 and 15 ms over 60 ms give 50, 25 and 25,
            // but 20 of 60 ms gives 33, so percents can sum below 100.
            nanotimesPercent[i] = nanotimesPercent[i] * 100 / sumTime
        }
        //construct log message
        for (i in 1..last) {
            val diffTime: Long = nanotimes[i] - nanotimes[i - 1]
            val t1 = "[" + (diffTime / 1000 / 1000) + "] ms"
            val t0 = diffTime / 1000
            val t3 = "" + t0 + " mks"
            // t0/1000 > 1 means at least 2 ms: a 2.4 ms gap prints [2] ms, while 1.9 ms gives t0 =
            // 1900 and prints 1900 mks.
            log += "\n$i. ${nanotimeNames[i]}: ${(if ((t0 / 1000) > 1) t1 else t3)} ${nanotimesPercent[i]}%${if (i == maxTimeAt) " <--- max" else ""}"
        }
        Log.w(TAG, log)
    }

    private val nanotimes = ArrayList<Long>(60)
    private val nanotimeNames = ArrayList<String>(60)
    private val nanotimesPercent = ArrayList<Long>(60)
}
