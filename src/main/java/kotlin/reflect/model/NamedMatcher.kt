/*
 * Declares a named matcher that tests whether any value, including null, matches.
 */
package kotlin.reflect.model

interface NamedMatcher<T> : TypeMetadata, AlertController2 {
    val name: String
    fun matches(value: Any?): Boolean
}
