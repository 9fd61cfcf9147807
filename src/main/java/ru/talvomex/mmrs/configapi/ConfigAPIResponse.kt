/*
 * Serializable wrapper around a nullable list of ConfigAPIEffect entries.
 */
package ru.talvomex.mmrs.configapi

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAPIResponse(
  var effects: List<ConfigAPIEffect>?
)
