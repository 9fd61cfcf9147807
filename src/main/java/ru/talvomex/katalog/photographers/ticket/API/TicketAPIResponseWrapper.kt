/*
 * Mutable holder that pairs a ticket reply with a status and error text.
 */
package ru.talvomex.katalog.photographers.ticket.API

import ticket.ui.RubricStatus

class TicketAPIResponseWrapper {
    var response: TicketAPIResponse? = null
    var status = RubricStatus.UNDEFINED
    var errorDescription: String = ""
}
