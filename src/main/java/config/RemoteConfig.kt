package config

import ru.talvomex.mmrs.getLocalizedString

/**
 * Remote settings (webview_enabled, webview_url, webview_overlay_text): the locale server's value
 * or the string resource of that name; null when neither has it.
 */
object RemoteConfig {
    fun getValue(key: String): String? = getLocalizedString(key).takeIf { it != key }
}
