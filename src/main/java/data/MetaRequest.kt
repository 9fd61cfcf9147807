package data

import androidx.lifecycle.MutableLiveData
import photographers.api.PhotographersMeta
import ru.talvomex.katalog.photographers.PhotographersJson
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedText

/**
 * Fetches the catalog meta for [lang] from the catalog server (setting `catalog_server_url`) and
 * posts it; posts null on failure.
 */
class MetaRequest(private val lang: String, private val liveData: MutableLiveData<PhotographersMeta>) : () -> Unit {
    override fun invoke() {
        val meta = try {
            val text = "${getLocalizedString("catalog_server_url")}promo/meta_$lang.json".getRequestExpectedText()
            PhotographersJson.json.decodeFromString(PhotographersMeta.serializer(), text)
        } catch (e: Exception) {
            android.util.Log.w("CameraAR-phta", "MetaRequest($lang) $e")
            null
        }
        liveData.postValue(meta)
    }
}
