/*
 * Launches an overridable request on the IO dispatcher and restores characters written as hex
 * escapes in response text. run stores params and filter on the object, clears extraParams and
 * starts request; subclasses override request to fill url and post their outcome.
 */
package app.profiles

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open class BaseApi(val fragment: FragmentActivity?) {
    val fallbackScope = MainScope()

    var params: List<Pair<String, String>>? = null

    var filter: String? = null

    var extraParams: List<Pair<String, String>>? = null

    var url: String = ""

    /**
     * Empty here, so calling run on a plain BaseApi launches a job that does nothing.
     */
    open suspend fun request(params: List<Pair<String, String>>?, filter: String?, extraParams: List<Pair<String, String>>?) {
    }

    fun run(params: List<Pair<String, String>>? = null, filter: String? = null) {
        this.params = params
        this.filter = filter
        this.extraParams = null
        // Use the fragment's scope when a fragment is attached
        val scope = if (fragment != null) fragment.lifecycleScope else fallbackScope
        scope.launch(Dispatchers.IO) {
            // extraParams is always null on this path, so only direct callers of request can pass
            // it.
            request(params, filter, null)
        }
    }


    companion object {

        // Turns a matched escape into the character given by its hex digits
        private object UnicodeUnescapeTransform : Function1<MatchResult, CharSequence> {
            override fun invoke(match: MatchResult): CharSequence {
                // Group 1 holds the hex digits, e.g. "0041" gives 65 and so "A"; a match without
                // that group is removed.
                return match.groups[1]?.value?.let { hex ->
                    hex.toInt(16).toChar().toString()
                } ?: ""
            }
        }

        fun unescapeUnicode(text: String): String {
            val t = text.replace("\\/", "/")
            return UnicodeEscapes.hexEscapePattern.toRegex().replace(t, UnicodeUnescapeTransform)
        }
    }
}
