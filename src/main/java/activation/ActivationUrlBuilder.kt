package activation

import android.net.Uri
import java.net.URI
import app.activation.BuildType
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString

// Scheme and authority come from the build-specific activation URL; path and route are appended to it.
fun buildUrl(route: String?, path: String?): String {
    // URI() throws URISyntaxException if the configured string is not a valid URI.
    val uri = URI(
        when (QrActivator.buildType) {
            BuildType.DEBUG -> getLocalizedString("activation_debug_url")
            BuildType.DEBUG_REMOTE -> getLocalizedString("activation_debugr_url")
            else -> getLocalizedString("activation_url")
        }
    )
    // Only the scheme and authority are kept. Path and route go in unescaped, so callers must pass
    // encoded text.
    return Uri.Builder()
        .scheme(uri.scheme)
        .encodedAuthority(uri.rawAuthority)
        .encodedPath((path ?: "") + if (route != null) "/$route" else "")
        .build()
        .toString()
}
