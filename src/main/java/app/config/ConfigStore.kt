/*
 * Loads the effect configuration and keeps it in shared mutable state. The loader tries the
 * in-memory cache first, then a remote fetch whose URL depends on the build type, then the text
 * saved in the config file. A read or parse failure adds a LoadFailure to a shared list. A
 * successful parse becomes the cached value, so later loads return it directly.
 */
package app.config

import android.net.Uri
import java.io.File
import java.net.URI
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedText
import ru.talvomex.mmrs.json

object ConfigStore {
    class LoadFailure

    /**
     * Set only after a successful parse; while it is non-null, load returns it without any network
     * or disk access.
     */
    var cached: ConfigAPIResponse? = null
    var configFile: File = File("")
    /**
     * Grows by one entry per failed read, fetch or parse, and nothing here clears it.
     */
    val failures = mutableListOf<LoadFailure>()

object ConfigLoader {
    // Order: cached value, then remote config, then the copy saved on disk
    fun load(): ConfigAPIResponse? {
        ConfigStore.cached?.let { return it }
        fetchRemote()?.let { return it }

        val file = ConfigStore.configFile
        // A missing file yields no config; unlike a read or parse error, it adds nothing to the
        // failure list.
        val loadedResult = if (file.exists()) {
            val text = try {
                file.readText(Charsets.UTF_8)
            } catch (t: Exception) {
                ConfigStore.failures += ConfigStore.LoadFailure()
                return null
            }

            try {
                json.decodeFromString(ConfigAPIResponse.serializer(), text) to null
            } catch (t: Exception) {
                val failure = ConfigStore.LoadFailure()
                ConfigStore.failures += failure
                null to failure
            }
        } else {
            null to ConfigStore.LoadFailure()
        }
        return loadedResult.first?.also { ConfigStore.cached = it }
    }

    fun fetchRemote(): ConfigAPIResponse? {
        // Debug modes read the config from their own path prefix
        val url = when (QrActivator.buildType.ordinal) {
            1 -> {
                val file = ConfigStore.configFile
                // The debug URL keeps the configured scheme and authority and only prefixes the
                // path, so for example a path of /cfg.json becomes /debug/cfg.json.
                val source = URI(getLocalizedString("config_url"))
                Uri.Builder()
                    .scheme(source.scheme)
                    .authority(source.authority)
                    .path("/debug${source.path}")
                    .build()
                    .toString()
            }
            2 -> {
                val file = ConfigStore.configFile
                val source = URI(getLocalizedString("config_url"))
                Uri.Builder()
                    .scheme(source.scheme)
                    .authority(source.authority)
                    .path("/debugr${source.path}")
                    .build()
                    .toString()
            }
            else -> {
                val file = ConfigStore.configFile
                getLocalizedString("config_url")
            }
        }

        val text = try {
            // If the request throws, the failure is recorded and null is returned, which makes
            // load fall back to the saved file.
            url.getRequestExpectedText(2000)
        } catch (t: Exception) {
            ConfigStore.failures += ConfigStore.LoadFailure()
            return null
        }

        val loadedResult = try {
            val response = json.decodeFromString(ConfigAPIResponse.serializer(), text)
            // The text is written to disk only after it parses, so a reply that fails to parse
            // never replaces the saved copy; a write error is ignored and the parsed reply is
            // still returned.
            runCatching { ConfigStore.configFile.writeText(text, Charsets.UTF_8) }
            response to null
        } catch (t: Exception) {
            val failure = ConfigStore.LoadFailure()
            ConfigStore.failures += failure
            null to failure
        }
        return loadedResult.first?.also { ConfigStore.cached = it }
    }
}
}
