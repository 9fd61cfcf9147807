package locale

import api.model.MirrorsHealthChecker
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.getFilesDirFile
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedText
import ru.talvomex.mmrs.json
import java.util.Locale

/**
 * Localized strings from the locale server. The server is asked for the device language at
 * "locale_url" (a string setting) and answers a LocaleResponse; the reply is kept in memory
 * (current) and stored in files/locale/locale_config.txt, which is used instead of the server while
 * it is less than a day old. Keys the locale lacks fall back to string resources
 * (getLocalizedString).
 */
object LocaleApi {

    /** Where localeFetch looks for the strings, in the order given. */
    enum class LocaleSource { HttpRequest, LocalStorage }

    /** Guards current and its items (MirrorsHealthChecker points mirror items at other links). */
    val lock = Any()

    /** The locale loaded last, or null when neither the stored copy nor the server gave one. */
    var current: LocaleResponse? = null

    /** The items of current by key. */
    private var items: Map<String, LocaleItem> = emptyMap()

    /**
     * Loads the locale of the device language (stored copy, else the server) off the main thread,
     * then runs callback on the main thread once activity is started.
     */
    fun launch(activity: AppCompatActivity, callback: () -> Unit) {
        val updates = MutableLiveData<LocaleUpdate>()
        updates.observe(activity, Observer(CallbackLambda(callback)))
        val lang = Locale.getDefault().language
        CoroutineScope(Dispatchers.IO).launch {
            localeFetch(this, listOf(LocaleSource.LocalStorage, LocaleSource.HttpRequest), lang, updates)
        }
    }

    /**
     * Runs callback at once when a locale is loaded already, else loads it first as launch does.
     */
    fun prepare(activity: AppCompatActivity, callback: () -> Unit) {
        if (synchronized(lock) { current } != null) callback() else launch(activity, callback)
    }

    /** The server's text for key, or null when the loaded locale has none. */
    fun getString(key: String): String? = synchronized(lock) { items[key]?.value }

    /**
     * Asks the locale server for the strings of lang and stores the reply for LocalStorage.
     * Network and parse errors are thrown to the caller.
     */
    fun fetch(lang: String): LocaleResponse? {
        val text = "${getLocalizedString("locale_url")}?lang=$lang&os=android".getRequestExpectedText()
        val response = json.decodeFromString(LocaleResponse.serializer(), text)
        getFilesDirFile(null, "locale/locale_config.txt")?.let { file ->
            file.parentFile?.mkdirs()
            runCatching { file.writeText(text) }
        }
        return response
    }

    /**
     * Points each item with backup links at the fastest of its links (MirrorsHealthChecker) and
     * lists the results in MirrorsHealthChecker.entries, in place of that item's earlier ones.
     */
    fun checkMirrors() {
        val mirrored = synchronized(lock) { current?.items.orEmpty().filter { !it.mirrors.isNullOrEmpty() } }
        mirrored.forEach { item ->
            val results = MirrorsHealthChecker.checkMirror(MirrorsHealthChecker.Mirror(item.key, item.value, item.mirrors))
            synchronized(MirrorsHealthChecker.entries) {
                MirrorsHealthChecker.entries.removeAll { it.key == item.key }
                MirrorsHealthChecker.entries.addAll(results)
            }
        }
    }

    /** Makes the items of current the ones getString answers from. */
    fun applyCurrent() {
        synchronized(lock) {
            items = current?.items.orEmpty().filter { it.key != null }.associateBy { it.key!! }
        }
    }
}
