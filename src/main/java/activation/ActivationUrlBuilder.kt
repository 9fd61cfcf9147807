package activation

import android.net.Uri
import java.net.URI
import ru.talvomex.mmrs.QRActivator
import ru.talvomex.mmrs.getLocalizedString

// Scheme and authority come from the build-specific activation URL; path and route are appended to it.
fun buildUrl(route: String?, path: String?): String {
    // URI() throws URISyntaxException if the configured string is not a valid URI.
    val uri = URI(
        when (QRActivator.buildType) {
            BuildTypes.Debug -> getLocalizedString("activation_debug_url")
            BuildTypes.DebugR -> getLocalizedString("activation_debugr_url")
            else -> getLocalizedString("activation_url")
        }
    )
    // Only the scheme and authority are kept. Path and route go in unescaped, so callers must pass
    // encoded text.
    return Uri.Builder()
        .scheme(uri.scheme)
        .authority(uri.authority)
        .encodedPath((path ?: "") + if (route != null) "/$route" else "")
        .build()
        .toString()
}
