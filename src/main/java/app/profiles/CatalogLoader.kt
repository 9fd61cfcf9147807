/*
 * Fetches a company catalog from the server's v2 catalog endpoint and publishes the parsed
 * ProfileDataResponse through the result LiveData. It also reads earlier saved copies from JSON
 * files in the profiles directory. request first posts a pending value (internalStatus 0). It then
 * posts either a success (1) or an error (3), built from the response's error, success and message
 * fields, or from a caught exception via fail. Subclasses can override filePrefix and company to
 * change both the cache file name and the host the request is built for.
 */
package app.profiles

import activation.buildUrl
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import kotlinx.serialization.decodeFromString
import ru.talvomex.mmrs.postText
import ru.talvomex.mmrs.readFileText

open class CatalogLoader(activity: FragmentActivity) : BaseApi(activity) {
    open val filePrefix: String get() = ProfileDataResponse.profileKey
    open val company: String get() = "company"

    open fun loadFromCache(companyId: Int?): ProfileDataResponse? {
        // A null id reads the file suffixed _0.
        val cid = companyId ?: 0
        val text = readFileText(
            "${ProfileDataResponse.profilesDir}/${filePrefix}_${cid}.json"
        ) ?: return null
        return JsonHolder.json.decodeFromString(ProfileDataResponse.serializer(), text)
    }

    override suspend fun request(params: List<Pair<String, String>>?, storeAs: String?, storeNameAlias: List<Pair<String, String>>?) {
        try {
            result.postValue(ProfileDataResponse(internalStatus = 0))
            Log.w("CameraAR-rp", "getParams: \"$params\"")
            var sParams = params?.joinToString("&") { "${it.first}=${it.second}" }?:""
            Log.w("CameraAR-rp", "params: \"$sParams\"")
            // [(a,1),(b,2)] becomes ?a=1&b=2, and no params leaves the URL without a query.
            if(0 < sParams.length) sParams = "?${sParams}"
            url = buildUrl(company,"/web/api/v2/catalog")+sParams
            val sRes = postText(url,10000,storeAs,storeNameAlias)
            val res = JsonHolder.json.decodeFromString(ProfileDataResponse.serializer(), BaseApi.unescapeUnicode(sRes))
            val status = res.status
            val error = res.error?:""
            if(0<error.length) {
                res.internalStatus = 3
                // Status 404 with error Not found gives "404 Not found", and a null status shows
                // as 0.
                res.error = listOf("", if (res.error != null) "${status ?: 0} ${res.error}" else "").filter { it.isNotEmpty() }.joinToString("\n")
                result.postValue(res)
            } else if (res.success == "false") {
                res.internalStatus = 3
                // Reached only with an empty or null error: null builds status, message and
                // mess_id lines, while an empty string stays empty.
                res.error = listOf("", res.error ?: "status: ${status ?: 0}\n${res.message}\nmess_id: ${res.messId}").filter { it.isNotEmpty() }.joinToString("\n")
                result.postValue(res)
            } else {
                res.internalStatus = 1
                result.postValue(res)
            }
        } catch (e: Exception) {
            fail(e)
        }
    }
    private fun fail(e:Exception){
        Log.e("CameraAR-rp",e.toString())
        val error = ProfileDataResponse(internalStatus = 3)
        error.error = e.localizedMessage
        result.postValue(error)
    }
    val result = MutableLiveData<ProfileDataResponse?>()
    object CatalogCache {
        // Same path as loadFromCache, but it always uses profileKey, so filePrefix overrides do
        // not apply here, and it needs a non-null id.
        fun loadFromCache(companyId: Int): ProfileDataResponse? {
            val text = readFileText(
                "${ProfileDataResponse.profilesDir}/${ProfileDataResponse.profileKey}_${companyId}.json"
            ) ?: return null
            return JsonHolder.json.decodeFromString(ProfileDataResponse.serializer(), text)
        }
    }
}
