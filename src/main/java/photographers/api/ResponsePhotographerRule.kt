/*
 * Serializable rule with first, last and step indexes and a desc flag that defaults to false;
 * android can hold another rule.
 */
package photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerRule(
    var first_index: Int? = null,
    var last_index: Int? = null,
    var step_index: Int? = null,
    var desc: Boolean? = false,
    var android: ResponsePhotographerRule? = null,
)
