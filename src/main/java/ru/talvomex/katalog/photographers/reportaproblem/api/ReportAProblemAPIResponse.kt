/*
 * Reply body read by submit: success picks the status, and mess_id and message form the error
 * text.
 */
package ru.talvomex.katalog.photographers.reportaproblem.api

data class ReportAProblemAPIResponse(
    val success: Boolean = false,

    val message: String = "",

    val mess_id: Int = 0
)
