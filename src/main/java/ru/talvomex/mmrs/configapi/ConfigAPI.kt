/*
 * Loads a ConfigAPIResponse from memory, a web URL or a JSON file on disk, and keeps the last
 * loaded result in a shared companion field. A web fetch parses the body and, by default, writes
 * the raw text to the cache file so later calls can read it without the network. Failures become
 * Err objects holding a code and the caught exception. Most of them are appended to one shared
 * list, which callers drain through getErrors or getLasError. setupFile must run before cache
 * reads or writes point at the app's root directory.
 */
package ru.talvomex.mmrs.configapi

import android.content.Context
import java.io.File
import java.io.IOException
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.getRequestExpectedText
import ru.talvomex.mmrs.getRootDir

class ConfigAPI {
    enum class RequestType {
        NONE, CACHE, WEB
    }

    /**
     * value holds one of the companion codes, and ex is the caught exception when there is one.
     */
    class Err(val value: Int, var ex: Exception? = null) {
        companion object {
            val INVALID_URL = 0x00

            val WEB_ERROR = 0x01
            val JSON_DECODE_ERROR = 0x02

            val CACHE_FILE_DOES_NOT_EXIST = 0x03
            val CACHE_FILE_READ_ERROR = 0x04

            val CACHE_FILE_DATA_UNWRAP_ERROR = 0x05
        }
    }

    companion object {
        /**
         * Set only by getConfigCacheOnly and getConfigWebOnly on success, and cleared by
         * invalidateRam.
         */
        private var config: ConfigAPIResponse? = null
        var configFile: File = File("")
        var configUrlStr: String = "https://configs.example/config.json"

        private var errs = mutableListOf<Err>()

        // Tries memory first, then the network, then the cached file
        fun getConfig(): ConfigAPIResponse? {
            // Once config is stored, later calls return it without touching the network or the
            // disk until invalidateRam or invalidate clears it.
            return getConfigRAMOnly() ?: getConfigWebOnly() ?: getConfigCacheOnly()
        }

        fun getConfigCache(): Pair<ConfigAPIResponse?, Err?> {
            return if (!configFile.exists()) {
                // A missing file is returned as an error but is not added to errs.
                Pair(null, Err(Err.CACHE_FILE_DOES_NOT_EXIST))
            } else {
                val json = try {
                    configFile.readText()
                } catch (ex: Exception) {
                    val err = Err(Err.CACHE_FILE_READ_ERROR, ex)
                    errs.add(err)

                    return Pair(null, err)
                }

                try {
                    // ignoreUnknownKeys lets extra fields in the file pass, and isLenient accepts
                    // relaxed JSON syntax.
                    val conf = Json{ignoreUnknownKeys = true; isLenient = true}.decodeFromString<ConfigAPIResponse>(json)

                    Pair(conf, null)
                } catch (ex: Exception) {
                    val err = Err(Err.JSON_DECODE_ERROR, ex)
                    errs.add(err)

                    return Pair(null, err)
                }
            }
        }

        fun getConfigCacheOnly(): ConfigAPIResponse? {
            return getConfigCache().first?.let {
                config = it

                it
            }
        }

        fun getConfigRAMOnly(): ConfigAPIResponse? {
            return config
        }

        fun getConfigWeb(save: Boolean = true): Pair<ConfigAPIResponse?, Err?> {
            val data = try {
                configUrlStr.getRequestExpectedText(2000)
            } catch (ex: Exception) {
                val err = Err(Err.WEB_ERROR, ex)
                errs.add(err)

                return Pair(null, err)
            }

            try {
                val conf = Json{ignoreUnknownKeys = true; isLenient = true}.decodeFromString<ConfigAPIResponse>(data)

                if (save) {
                    // A failed cache write is swallowed, so a good web result is still returned.
                    runCatching { saveChacheData(data) }
                }

                return Pair(conf, null)
            } catch (ex: Exception) {
                val err = Err(Err.JSON_DECODE_ERROR, ex)
                errs.add(err)

                return Pair(null, err)
            }
        }

        fun getConfigWebOnly(): ConfigAPIResponse? {
            return getConfigWeb().first?.let {
                config = it

                it
            }
        }

        fun getErrors(): List<Err> {
            // The list is copied before clearing, so the caller's list keeps the errors.
            return errs.toList().also {
                errs.clear()
            }
        }

        fun getLasError(): Err? {
            return if (errs.count() > 0) {
                // Removes the oldest error, so repeated calls return errors in the order they were
                // recorded.
                errs.removeAt(0)
            } else null
        }

        fun invalidate() {
            invalidateRam()
            invalidateCache()
        }

        fun invalidateCache() {
            if (!configFile.exists()) {
                return
            }

            configFile.delete()
        }

        fun invalidateRam() {
            config = null
        }

        @Throws(IOException::class)
        fun saveChacheData(data: String) {
            configFile.writeText(data)
        }

        fun setupFile(context: Context) {
            configFile = File(context.getRootDir(), "config.json")
        }

        fun setupURL(value: String) {
            configUrlStr = value
        }
    }
}
