/*
 * Fetches product data from the catalog endpoint into result, posting status 0 first, then 1 when
 * the decoded response has no error text, or 3 when it carries an error or any step throws.
 * request is final, so subclasses only swap the category string.
 */
package app.profiles

import activation.buildUrl
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import ru.talvomex.mmrs.postText
import unnamed.ProductDataResponse

open class ProductApi(
    fragment: FragmentActivity?
) : BaseApi(fragment) {

    val result = MutableLiveData<ProductDataResponse>()

    final override suspend fun request(params: List<Pair<String, String>>?, filter: String?, extraParams: List<Pair<String, String>>?) {
        try {
            result.postValue(ProductDataResponse(internalStatus = 0))

            Log.w("CameraAR-rp", "getParams: \"$params\"")
            val p = params?.joinToString("&") { "${it.first}=${it.second}" }.orEmpty()
            Log.w("CameraAR-rp", "params: \"$p\"")

            // The query is appended only when non-empty; e.g. params [(sort,price)] add
            // ?sort=price after the address built for the category.
            url = "${buildUrl(getCategory(), "/web/api/v2/catalog")}${if (p.isNotEmpty()) "?$p" else p}"
            val str = unescapeUnicode(postText(url, timeout = 10000, filter, extraParams = extraParams))
            val data = JsonHolder.json.decodeFromString<ProductDataResponse>(str)
            if (data.error.orEmpty().isEmpty()) {
                data.internalStatus = 1
                result.postValue(data)
            } else {
                data.internalStatus = 3
                // A null status is shown as 0, so error Bad request with no status becomes "0 Bad
                // request".
                data.error = listOf(if (data.error != null) "${data.status ?: 0} ${data.error}" else "").filter {
                    it.isNotEmpty()
                }.joinToString("\n")
                result.postValue(data)
            }
        } catch (e: Exception) {
            Log.e("CameraAR-rp", "$e")

            // On any exception the response is built from scratch, carrying only the exception's
            // localized message.
            val data = ProductDataResponse(internalStatus = 3).also {
                it.error = e.localizedMessage
            }
            result.postValue(data)
        }
    }

    open fun getCategory() = "product"
}
