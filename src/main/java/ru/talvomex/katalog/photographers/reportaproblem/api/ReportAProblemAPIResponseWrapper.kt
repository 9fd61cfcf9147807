/*
 * Mutable result holder posted by submit. Status starts as UNDEFINED, and response stays null when
 * no body was parsed.
 */
package ru.talvomex.katalog.photographers.reportaproblem.api

import ticket.ui.RubricStatus

class ReportAProblemAPIResponseWrapper {
    var response: ReportAProblemAPIResponse? = null

    var status: RubricStatus = RubricStatus.UNDEFINED

    var errorDescription: String = ""

}
