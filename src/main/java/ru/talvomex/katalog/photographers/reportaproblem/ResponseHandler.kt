/*
 * Function object that copies a submit response's status and error text into the fragment's view
 * model. It then forces the data binding to redraw at once instead of waiting for the next frame.
 */
package ru.talvomex.katalog.photographers.reportaproblem

import ru.talvomex.katalog.photographers.reportaproblem.api.ReportAProblemAPIResponseWrapper

class ResponseHandler(
    private val fragment: ReportAProblemFragment
) : (ReportAProblemAPIResponseWrapper) -> Unit {

    override fun invoke(response: ReportAProblemAPIResponseWrapper) {
        with(fragment.viewModel) {
            status = response.status
            message.value = response.errorDescription
        }

        fragment.binding.invalidateAll()
        fragment.binding.executePendingBindings()
    }
}
