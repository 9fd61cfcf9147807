/*
 * Fetches the company record for one photo from the catalog server and posts it to the shared
 * LiveData wrapped in a CompanyResult. If any exception is thrown, it posts a CompanyResult
 * holding null instead.
 */
package photographers.api

import androidx.lifecycle.MutableLiveData
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedObject
import ru.talvomex.mmrs.md5

class CompanyLoadTask(
  val photoId: Ref.ObjectRef<String?>,
  val resultLiveData: Ref.ObjectRef<MutableLiveData<CompanyResult?>>
) : () -> Unit {
  override fun invoke () {

    fun postOnDone (result: ModelClientServerDataPhotographersMeta?) {
      resultLiveData.element.postValue(CompanyResult(result))
    }

    try {
      // The key parameter is built from the current time in milliseconds, so it changes with every
      // request.
      val response = "${getLocalizedString("catalog_server_url")}api/v1/company/select.php?photo_id=${ photoId.element }&key=${ System.currentTimeMillis().toString().md5() }".getRequestExpectedObject(
        ModelClientServerDataPhotographersMeta.serializer()
      )
      postOnDone(response)
    } catch (e: Exception) {
      e.message
      postOnDone(null)
    }

  }
}
