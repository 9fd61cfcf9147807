/*
 * Tries each locale source in the given order until one yields a response. It then stores that
 * response as the current locale, applies it, checks mirrors and notifies observers.
 */
package locale

import android.util.Log
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getFilesDirFile
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.readFileText
import java.util.Date

suspend inline fun localeFetch(scope: CoroutineScope, types: List<LocaleApi.LocaleSource>,
                               lang: String, updates: MutableLiveData<LocaleUpdate>) {
    var nll: LocaleResponse? = null
    var nll2: Exception? = null
    var attempts = 0
    // A source that throws only has its exception recorded, so the loop goes on to the next
    // source. Attempts counts the sources that returned without throwing, even when they returned
    // null.
    for (index in types.indices) {
        try {
            when (types[index]) {
                LocaleApi.LocaleSource.HttpRequest -> {
                    nll = LocaleApi.fetch(lang)
                }

                LocaleApi.LocaleSource.LocalStorage -> {
                    val activity = MyApp.currentActivity?.get()
                    val localeData = readFileText("locale/locale_config.txt", null)
                    // A stored copy older than one day is ignored
                    nll = if (localeData == null || Date().time - (getFilesDirFile(null,
                            "locale/locale_config.txt")?.lastModified() ?: 0L) > 86400L * 1000
                    ) {
                        null
                    } else {
                        json.decodeFromString(LocaleResponse.serializer(), localeData)
                    }
                }
            }
            attempts++
        } catch (e: Exception) {
            nll2 = e
        }

        if (nll != null) break
    }

    Log.w("CameraAR-lca",
        "LOCALEAPI($types, attempts: $attempts) data: $nll, err: $nll2")
    // If every source fails or the list is empty, current becomes null and the steps below still
    // run.
    synchronized(scope) {
        LocaleApi.current = nll
    }
    LocaleApi.applyCurrent()
    LocaleApi.checkMirrors()
    // postValue allows this to run off the main thread; observers receive a fresh LocaleUpdate.
    updates.postValue(LocaleUpdate())
}
