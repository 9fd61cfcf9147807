/*
 * Serializable pair of metaId and deviceId strings, each empty by default.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelRequestMessageActivation(var metaId: String = "", var deviceId: String = "")
