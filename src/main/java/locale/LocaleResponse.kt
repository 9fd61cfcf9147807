/*
 * Locale payload holding an optional name and a nullable list of items.
 */
package locale

import kotlinx.serialization.Serializable

@Serializable
data class LocaleResponse(val name: String? = null, val items: List<LocaleItem>?)
