/*
 * Follows a chain of promo pages for one category, starting at default_<category>.txt. It keeps
 * each page's raw text and reads the next link from the parsed page; an empty or missing next ends
 * the chain. The list is posted once, after the loop.
 */
package photographers.api

import androidx.lifecycle.MutableLiveData
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getRequestExpectedText
import ru.talvomex.mmrs.isHttpOrHttps

class PromoLoadTask(val category: String, val liveData: MutableLiveData<PromoList>) : () -> Unit {
    override fun invoke() {
        val result = PromoList()
        val list = result.items
        var nextUrl = "default_$category.txt"

        while(nextUrl.isNotEmpty()) {
            try {
                if (!nextUrl.isHttpOrHttps()) {
                    // A link starting with / is joined to the server root after its trailing slash
                    // is trimmed; other links go under promo/. So the category wedding first
                    // fetches <server>promo/default_wedding.txt.
                    nextUrl = if (nextUrl.startsWith("/")) "${getLocalizedString("catalog_server_url").trimEnd('/')}$nextUrl" else "${getLocalizedString("catalog_server_url")}promo/$nextUrl"
                }
                val responseStr = nextUrl.getRequestExpectedText(2000)
                val data = Json(builderAction = JsonConfigAction.JSON_CONFIG).decodeFromString(
                    ResponsePhotographer.serializer(),
                    responseStr
                )
                list.add(TextStyle(
                    responseStr
                ))
                nextUrl = data.next ?: ""
            } catch (e: Exception) {
                ("$e")
                // Any failure records a null entry and ends the chain.
                list.add(TextStyle(
                    null
                ))
                nextUrl = ""
            }
        }

        liveData.postValue(result)
    }
}
