/*
 * Form fields for one problem report, passed in this order to the service's submit.
 */
package ru.talvomex.katalog.photographers.reportaproblem.api

data class ReportAProblemAPIRequest(
    val user_name: String,

    val message: String,

    val phone: String,

    val companyId: String,

    val photoId: String
)
