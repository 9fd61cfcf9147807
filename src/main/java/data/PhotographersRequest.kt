package data

import androidx.lifecycle.MutableLiveData
import ru.talvomex.katalog.photographers.PhotographersJson
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedText

/**
 * Fetches the photographers of the photo ids [photoIds] (comma separated) from the catalog server
 * and posts the reply; on failure it posts a reply without data.
 */
class PhotographersRequest(private val photoIds: String, private val liveData: MutableLiveData<PhotographersResponse>) : () -> Unit {
    override fun invoke() {
        val response = try {
            val text = "${getLocalizedString("catalog_server_url")}api/v1/photographers.php?photo_ids=$photoIds".getRequestExpectedText()
            PhotographersJson.json.decodeFromString(PhotographersResponse.serializer(), text)
        } catch (e: Exception) {
            android.util.Log.w("CameraAR-phta", "PhotographersRequest($photoIds) $e")
            PhotographersResponse()
        }
        liveData.postValue(response)
    }
}
