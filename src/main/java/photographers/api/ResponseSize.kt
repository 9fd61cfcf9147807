/*
 * Serializable width-and-height pair whose serial name is fixed, not taken from its package.
 */
package photographers.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.katalog.photographers.api.ResponseSize")
data class ResponseSize (

  val width: Int,
  val height: Int,

)
