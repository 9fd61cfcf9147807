/*
 * Measures response times for a default link and its mirror links, ranks them, and points locale
 * entries at the fastest one. checkMirror builds Info records with base pings taken from localized
 * settings and pings each link inside runBlocking. It then sorts the records by the resulting
 * ping. Under LocaleApi.lock, it writes the winning link into every current locale item that
 * shares the mirror's key, and it flags a non-default winner as patched.
 */
package api.model

import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import locale.LocaleApi
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.pingUrl
import java.net.URI

class MirrorsHealthChecker(@JvmField val tag: String) {

    /**
     * Serialized mirror group: key matches locale items, value is the default link (falling back
     * to the localized string for key), and mirrors lists the alternatives.
     */
    @Serializable
    @SerialName("ru.talvomex.mmrs.api.MirrorsHealthChecker.Mirror")
    data class Mirror(
        var key: String? = null,
        var value: String? = null,
        var mirrors: List<String>? = null
    )

    /**
     * One candidate link with its measured ping; is_default marks the primary link, and patched
     * marks a non-default winner that was written into the locale.
     */
    data class Info(
        val key: String,
        val host: String,
        val link: String,
        val ping: Int,
        val patched: Boolean,
        val is_default: Boolean,
        val is_error: Boolean
    )

    companion object {
        private const val TAG = "CameraAR-mhc"

        @JvmField
        val entries = ArrayList<Info>()

        @JvmStatic
        fun checkMirror(
            mirror: Mirror
        ): Collection<Info> {
            // With no usable link or no key there is nothing to check, so an empty list is
            // returned before any pinging.
            val defaultLink = mirror.value ?: mirror.key?.let { getLocalizedString(it) } ?: return emptyList()
            val key = mirror.key ?: return emptyList()
            val defaultPing = getLocalizedString("primaryMirrorPing").toIntOrNull() ?: 0
            val backupPing = getLocalizedString("secondaryMirrorPing").toIntOrNull() ?: 0
            // Missing or unparsable settings fall back: base pings to 0, the timeout to 1000, and
            // the error penalty to the timeout.
            val timeout = getLocalizedString("mirrorTimeout").toIntOrNull() ?: 1_000
            val errorPing = getLocalizedString("mirrorErrorPenalty").toIntOrNull() ?: timeout
            val list = ArrayList<Info>()
            val defaultHost = URI(defaultLink).host.orEmpty()
            // The default link goes in first, so the stable sort keeps it on top when pings tie.
            list.add(Info(key, defaultHost, defaultLink, defaultPing, false, true, false))
            mirror.mirrors?.let { mirrors ->
                for (mirrorLink in mirrors) {
                    val host = URI(mirrorLink).host.orEmpty()
                    list.add(Info(key, host, mirrorLink, backupPing, false, false, false))
                }
            }
            // Ping all links concurrently; the measured time (plus a penalty on failure) is added to the base ping
            runBlocking {
                for (i in list.indices) {
                    launch {
                        val startTime = System.currentTimeMillis()
                        val error = try {
                            pingUrl(list[i].link, timeout)
                            false
                        } catch (_: Exception) {
                            true
                        }
                        var endTime = System.currentTimeMillis()
                        if (error) {
                            endTime += errorPing
                        }
                        // Each coroutine replaces only its own index. Example: base ping 50, a
                        // failure after 300 ms and a penalty of 1000 give 50 + 300 + 1000 = 1350.
                        list[i] = Info(
                            list[i].key,
                            list[i].host,
                            list[i].link,
                            (endTime - startTime + list[i].ping).toInt(),
                            list[i].patched,
                            list[i].is_default,
                            error
                        )
                    }
                }
            }
            if (list.size > 1) {
                list.sortWith(PingComparator<Info>())
            }
            Log.w(
                TAG,
                "checkMirror[" + defaultLink + "] complete: " + (if (list[0].link == defaultLink)
                    "UNCHANGED"
                else "CHANGED TO: " + list[0].link) + "\n" + list
            )
            // The list always holds at least the default entry here, so the best link is the
            // sorted first element.
            mirror.key?.let {
                list.firstOrNull()?.link?.let { link ->
                    list.firstOrNull()?.let { best ->
                        // Point every locale item with this key at the fastest link
                        synchronized(LocaleApi.lock) {
                            LocaleApi.current?.items
                                ?.filter { item -> item.key == it }
                                ?.forEach { item -> item.value = link }
                        }
                        // A default winner is left unchanged; only a backup link that wins is
                        // marked patched.
                        if (!best.is_default && !best.patched) {
                            list[0] = Info(
                                best.key,
                                best.host,
                                best.link,
                                best.ping,
                                true,
                                false,
                                best.is_error
                            )
                        }
                    }
                }
            }
            return list
        }
    }
}
