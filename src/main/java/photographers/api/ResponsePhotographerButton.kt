/*
 * Serializable button with title, descr and link; android can hold another button of the same
 * type.
 */
package photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerButton(
    var title: String? = null,
    var descr: String? = null,
    var link: String? = null,
    var android: ResponsePhotographerButton? = null,
)
