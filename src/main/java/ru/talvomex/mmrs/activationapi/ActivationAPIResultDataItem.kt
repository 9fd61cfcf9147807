/*
 * Serializable result entry: an integer id, an optional hash defaulting to null, and a replaceable
 * answer.
 */
package ru.talvomex.mmrs.activationapi

import kotlinx.serialization.Serializable
import api.model.ResponseMessage

@Serializable
class ActivationAPIResultDataItem (
    val id: Int,
    val hash: String? = null,
    var answer: ResponseMessage
)
