package app.loader

import activation.buildUrl
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.profiles.BaseApi
import app.profiles.JsonHolder
import app.profiles.ProfileDataResponse
import ar.model.ErrorInfo
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.postText

/**
 * Loads the catalog profile of company [companyId] (the trial screen's info button) on a background
 * thread and publishes an ErrorInfo with the request error, if any, and the company's email.
 */
class ContentLoadTask(
    private val companyId: String,
    private val liveData: Ref.ObjectRef<LiveData<Any?>>
) : () -> Unit {
    override fun invoke() {
        val result = try {
            val url = buildUrl("company", "/web/api/v2/catalog") + "?id=$companyId"
            val text = BaseApi.unescapeUnicode(postText(url, 10000))
            val response = JsonHolder.json.decodeFromString(ProfileDataResponse.serializer(), text)
            ErrorInfo(response.error, response.profiles?.firstOrNull()?.email)
        } catch (e: Exception) {
            ErrorInfo(e.toString(), null)
        }
        (liveData.element as? MutableLiveData<Any?>)?.postValue(result)
    }
}
