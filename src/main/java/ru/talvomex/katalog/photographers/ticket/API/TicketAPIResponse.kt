/*
 * Serializable reply to a ticket submission; every field has a default value.
 */
package ru.talvomex.katalog.photographers.ticket.API

import kotlinx.serialization.Serializable

@Serializable
data class TicketAPIResponse(
    val success: Boolean = false,
    val message: String = "",
    val mess_id: Int = 0
)
