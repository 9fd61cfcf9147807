/*
 * Fetches company review data from the catalog endpoint and publishes each state through result:
 * status 0 before the call, 1 on a response without error text, 3 on a server error or any
 * exception. request is final, so subclasses change only the category passed to buildUrl.
 */
package app.profiles

import activation.buildUrl
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import ru.talvomex.mmrs.postText
import unnamed.FeedbackDataResponse

open class CompanyReviewApi(
    fragment: FragmentActivity?
) : BaseApi(fragment) {

    val result = MutableLiveData<FeedbackDataResponse>()

    final override suspend fun request(params: List<Pair<String, String>>?, filter: String?, extraParams: List<Pair<String, String>>?) {
        try {
            result.postValue(FeedbackDataResponse(internalStatus = 0))

            Log.w("CameraAR-rp", "getParams: \"$params\"")
            // Params become key=value pairs joined by &, without encoding; e.g. [(id,5),(page,2)]
            // gives id=5&page=2, and null or empty params add no query.
            val p = params?.joinToString("&") { "${it.first}=${it.second}" }.orEmpty()
            Log.w("CameraAR-rp", "params: \"$p\"")

            url = "${buildUrl(getCategory(), "/web/api/v2/catalog")}${if (p.isNotEmpty()) "?$p" else p}"
            val str = unescapeUnicode(postText(url, timeout = 10000, filter, extraParams = extraParams))
            val data = JsonHolder.json.decodeFromString<FeedbackDataResponse>(str)
            if (data.error.orEmpty().isEmpty()) {
                data.internalStatus = 1
                result.postValue(data)
            } else {
                data.internalStatus = 3
                // Prefixes the error with the status, or 0 when status is null, e.g. status 404
                // and error Not found give "404 Not found".
                data.error = listOf(if (data.error != null) "${data.status ?: 0} ${data.error}" else "").filter {
                    it.isNotEmpty()
                }.joinToString("\n")
                result.postValue(data)
            }
        } catch (e: Exception) {
            Log.e("CameraAR-rp", "$e")

            val data = FeedbackDataResponse(internalStatus = 3).also {
                it.error = e.localizedMessage
            }
            result.postValue(data)
        }
    }

    open fun getCategory() = "company-review"
}
