/*
 * Turns the photographers response into the screen's content once the request result arrives. It
 * keeps only the photographers whose ids appear in the given list, in that list's order. It then
 * pairs each photographer with every meta item, parses each item's JSON into a CardMeta, and keeps
 * the card only where its placement ranges allow that photographer's position. The cards become
 * the activity's adapter. Remote config then decides whether the list or a web view is shown, and
 * the first photographer's email can be placed into the web view URL.
 */
package ru.talvomex.katalog.photographers

import android.view.View
import android.webkit.WebView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import config.RemoteConfig

import data.CardMeta
import data.MetaItem
import data.Photographer
import photographers.api.PhotographersMeta
import data.PhotographersResponse

import java.net.URLEncoder

import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.readAssetFileAsText

import views.PhotographersAdapter

/**
 * Invoked by the LiveData observer. list holds the company ids of the orders on disk, with repeats
 * when several orders share a company.
 */
class PhotographersMetaLoader(val list: List<String>, val activity: PhotographersActivity) : (PhotographersResponse) -> Unit {
    override fun invoke(httpResponse: PhotographersResponse) {
        android.util.Log.w("CameraAR-phta", "requestPhotographerMeta data.count: ${httpResponse.data?.photographers?.size}")
        android.util.Log.w("CameraAR-phta", "requestPhotographerMeta data.count: ${httpResponse.data?.photographers?.size.toString()} $list")

        var photographers = ArrayList<Photographer>()

        // distinct keeps the first occurrence of each id, so several orders for one company give
        // one photographer. Ids with no match in the response are dropped.
        list.distinct().forEach { id ->
            val photographer = httpResponse.data?.photographers?.find { it.id == id }
            if (photographer != null) {
                photographers.add(photographer)
            }
        }

        // Later steps see only the matched photographers. When data is null the assignment is
        // skipped and later steps see null.
        httpResponse.data?.photographers = photographers

        // Emails of the matched photographers, with null ones skipped. The list is empty when data
        // is null.
        val photos = httpResponse.data?.photographers?.mapNotNull { photographer ->
            photographer.email
        } ?: listOf<String>()

        val defaultMetaFile = "default_${getLocalizedString("lang")}.txt".readAssetFileAsText(activity)
            .replace("\t", "")
            .replace("\n", "")
            .replace("\r", "")

        // Without fetched meta, a single item is built from the default file for the current
        // language. Tabs and line breaks are stripped so it is one line of JSON.
        var photographersMeta = PhotographersActivity.photographersMeta
        if (photographersMeta == null) {
            photographersMeta = PhotographersMeta()
            photographersMeta.items.add(MetaItem(defaultMetaFile))
        }

        var metaItems = ArrayList<CardMeta>()
        // When data is null, the loop runs over one photographer with empty fields, so each meta
        // item is still parsed once.
        val photographers2 = httpResponse.data?.photographers ?: listOf(Photographer().apply {
            name = ""
            title = ""
            description = ""
            email = ""
            phone = ""
            website = ""
            avatar = ""
            id = ""
        })
        // True only when data is null. It lets the first item fall back to the default file and
        // keeps empty fields from overwriting card data.
        val photographersMetaFileNotLoaded = httpResponse.data?.photographers == null
        val count = photographers2.size
        // Every photographer is tried against every meta item, so 3 photographers and 2 items give
        // up to 6 cards, ordered by photographer and then by item.
        photographers2.forEachIndexed { photoIndex, photographer ->
            photographersMeta.items.forEachIndexed forEach2@{ metaOrderIndex, metaOrder ->
                val metaStr = if (photographersMetaFileNotLoaded && metaOrderIndex == 0) {
                    metaOrder.json ?: "default_${getLocalizedString("lang")}.txt".readAssetFileAsText(activity)
                        .replace("\t", "")
                        .replace("\n", "")
                        .replace("\r", "")
                } else {
                    // Items without JSON are skipped, except the first item when data was null.
                    metaOrder.json ?: return@forEach2
                }

                // Malformed JSON makes decodeFromString throw. The as? check only drops a result
                // of another type.
                val metaParsed = PhotographersJson.json.decodeFromString(CardMeta.serializer(), metaStr) as? CardMeta
                    ?: return@forEach2

                // a card is placed where the "include" range matches and the "exclude" range does not
                val offset = metaParsed.placement
                val include = offset?.include
                // If the include range is missing or incomplete, the card is kept for every
                // photographer.
                if (offset != null && include != null) {
                    val offsetStart = include.start
                    val offsetEnd = include.end
                    val offsetStep = include.step
                    if (offsetStart != null && offsetEnd != null && offsetStep != null) {
                        val oppositeDirection = include.reversed == true

                        // Reversed ranges count from the end. With 5 photographers, index 0
                        // becomes 4 and index 4 becomes 0.
                        val photoIndexEffective = if (oppositeDirection) count - photoIndex - 1 else photoIndex

                        // With start 0, end 6 and step 2 going forward, indices 0, 2 and 4 match.
                        // The range tests use the effective index. A step of 0 throws
                        // ArithmeticException.
                        val photoIndexEffectiveInBounds = (offsetStart == photoIndexEffective) ||
                                ((offsetStart + 1 <= photoIndexEffective) && (photoIndexEffective < offsetEnd) &&
                                        (photoIndexEffective % offsetStep == 0) && !oppositeDirection) ||
                                ((offsetEnd - 1 downTo offsetStart).contains(photoIndexEffective) &&
                                        (photoIndexEffective % offsetStep == 0) && oppositeDirection)

                        val offset2 = offset.exclude
                        if (offset2 != null) {
                            val offsetStart2 = offset2.start
                            val offsetEnd2 = offset2.end
                            val offsetStep2 = offset2.step
                            if (offsetStart2 != null && offsetEnd2 != null && offsetStep2 != null) {
                                // The exclude range is checked against the unreversed index and
                                // takes priority over include. Its start always matches, even when
                                // it is not a multiple of the step.
                                if ((offsetStart2 == photoIndex) ||
                                    ((offsetStart2 + 1 <= photoIndex) && (photoIndex < offsetEnd2) && (photoIndex % offsetStep2 == 0))) {
                                    return@forEach2
                                }
                            }
                        }

                        if (!photoIndexEffectiveInBounds) {
                            return@forEach2
                        }
                    }
                }

                // With real data, only the first item's card takes the photographer's name, email
                // and id, with an empty description. If the card has no photographer object, these
                // writes do nothing.
                if (metaOrderIndex == 0 && !photographersMetaFileNotLoaded) {
                    val data = metaParsed.photographer
                    data?.name = photographer.name
                    data?.description = ""
                    data?.email = photographer.email
                    data?.id = photographer.id
                }

                // An order given in the JSON is kept. Otherwise the item's position is used.
                metaParsed.order = metaParsed.order ?: metaOrderIndex
                metaItems.add(metaParsed)
            }
        }
        // The adapter is replaced on every response, including each refresh.
        activity.dataAdapter = PhotographersAdapter(metaItems)

        // Web view mode needs "webview_enabled" to be exactly "1" and the URL to be non-empty.
        // Otherwise the list is shown.
        val webViewEnabled = RemoteConfig.getValue("webview_enabled") == "1"
        val webViewEnabledNoP360 = !webViewEnabled
        var webViewURL = RemoteConfig.getValue("webview_url") ?: ""
        var email = ""
        // The placeholder is replaced by the URL-encoded first email, so "a+b@x" becomes
        // "a%2Bb%40x". With no emails the URL is left as is.
        if (webViewURL.contains("dummyemail") && photos.isNotEmpty()) {
            email = photos.first()
            val emailUrlEncoded = URLEncoder.encode(email, "utf-8")
            webViewURL = webViewURL.replace("dummyemail", emailUrlEncoded)
        }

        val pullToRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        val pullToRefreshWebView = activity.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshWebView)

        android.util.Log.w("CameraAR-phta", "----webViewEnabled: ${webViewEnabled}, webViewURL: $webViewURL")

        val webView = activity.findViewById<WebView>(R.id.wv_webview)
        webView?.let {
            // In list mode the web view's layout is hidden, and the view's history and cache are
            // cleared.
            if (webViewURL.isEmpty() || webViewEnabledNoP360) {
                pullToRefreshWebView?.visibility = View.GONE

                it.clearHistory()
                it.clearCache(true)
                it.clearHistory()
            } else {
                // The stored push token is passed to the web view client along with the first
                // email and all emails.
                val pref = "push_token".loadStringVar()
                val accessToken = pref

                pullToRefreshWebView?.visibility = View.VISIBLE
                it.isVerticalScrollBarEnabled = true
                it.settings.javaScriptEnabled = true
                it.loadUrl(webViewURL)
                it.webViewClient = PhotographersWebViewClient(activity, email, photos, activity, accessToken)
            }
        }

        val rvPhotographers = activity.findViewById<RecyclerView>(R.id.rvPhotographers)
        // In list mode the list gets the adapter and the activity's layout manager. In web view
        // mode both are cleared and the list's refresh layout is hidden.
        rvPhotographers?.let { rvPhotographers ->
            if (webViewURL.isEmpty() || webViewEnabledNoP360) {
                pullToRefresh?.visibility = View.VISIBLE

                rvPhotographers.adapter = activity.dataAdapter
                rvPhotographers.layoutManager = activity.dataManager
            } else {
                rvPhotographers.adapter = null
                rvPhotographers.layoutManager = null
                pullToRefresh?.visibility = View.GONE
            }
        }

        // pullToRefresh is used without a null check, so the layout must contain it. This stops
        // the spinner started in onCreate or by a pull.
        pullToRefresh.isRefreshing = false
        pullToRefreshWebView?.isRefreshing = false
    }
}
