/*
 * Reads profiles/profiles.json and decodes it into a ProfileDataResponse with the shared
 * JsonConfig parser when no index is given; any index goes to CatalogLoader's own loadFromCache
 * instead.
 */
package app.profiles

import android.util.Log
import androidx.fragment.app.FragmentActivity
import ru.talvomex.mmrs.readFileText

open class CompanyProfileCache(
    host: FragmentActivity
) : CatalogLoader(host) {

    final override val company: String
        get() = "companies"

    final override val filePrefix: String
        get() = ProfileDataResponse.profilesKey

    final override fun loadFromCache(index: Int?): ProfileDataResponse? {
        if (index != null) return super.loadFromCache(index)

        var result: ProfileDataResponse? = null
        val fileName =
            ProfileDataResponse.profilesDir + "/" + filePrefix + ".json"

        val jsonData = readFileText(fileName)

        if (jsonData == null) return null
        // Decode errors are logged and swallowed, so malformed JSON returns null just as a null
        // file text does.
        try {
            val json = JsonConfig.json
            result = json.decodeFromString(ProfileDataResponse.serializer(), jsonData)
        } catch (e: Exception) {
            Log.e("CameraAR-json", "APIProfiles.fromJsonString error\n$e")
        }

        return result
    }
}
