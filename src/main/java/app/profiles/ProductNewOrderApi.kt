/*
 * Submits a new product order to the catalog endpoint and posts the outcome to result. The decoded
 * response and any exception are held across three stages: request and decode, error message
 * assembly, and a fallback that reports the exception; each stage returns once it has posted.
 */
package app.profiles

import activation.buildUrl
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import java.net.URLEncoder
import ru.talvomex.mmrs.postText
import unnamed.OrderDataResponse

class ProductNewOrderApi(
    fragment: FragmentActivity?
) : BaseApi(fragment) {

    val result = MutableLiveData<OrderDataResponse>()

    override suspend fun request(params: List<Pair<String, String>>?, filter: String?, extraParams: List<Pair<String, String>>?) {
        var data: OrderDataResponse? = null
        var e1: Exception? = null
        try {
            result.postValue(OrderDataResponse(internalStatus = 0))

            Log.w("CameraAR-rp", "getParams: \"$params\"")
            // Unlike the other catalog requests, values are URL-encoded as UTF-8, e.g. (note, a b)
            // becomes note=a+b; keys are left as is.
            val p = params?.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.orEmpty()
            Log.w("CameraAR-rp", "params: \"$p\"")

            url = "${buildUrl("product-new-order", "/web/api/v2/catalog")}${if (p.isNotEmpty()) "?$p" else p}"
            val str = unescapeUnicode(postText(url, timeout = 10000, filter, extraParams = extraParams))
            data = JsonHolder.json.decodeFromString<OrderDataResponse>(str)
            // Success needs all three: success not the string "false", no error text and non-null
            // data; otherwise status becomes 3 and the error is built below.
            if (data.success != "false" && data.error.orEmpty().isEmpty() && data.data != null) {
                data.internalStatus = 1
                result.postValue(data)
                return
            }
            data.internalStatus = 3
        } catch (e: Exception) {
            e1 = e
        }
        if (e1 == null) {
            // Reaching this point without an exception means decoding finished, so data is set.
            data!!
            try {
                val messId = if (data.message != null) "${data.messId ?: 0} ${data.message}" else ""
                val error = if (data.error != null) "${data.status ?: 0} ${data.error}" else ""
                // Empty parts are dropped, e.g. messId 7 with message Out of stock and no error
                // gives "7 Out of stock"; with neither, error becomes empty.
                data.error = listOf(messId, error).filter {
                    it.isNotEmpty()
                }.joinToString("\n")
                result.postValue(data)
                return
            } catch (e2: Exception) {
                e1 = e2
            }
        }
        if (e1 != null) {
            Log.e("CameraAR-rp", "$e1")

            val data = OrderDataResponse(internalStatus = 3).also {
                it.error = e1.localizedMessage
            }
            result.postValue(data)
        }
    }
}
