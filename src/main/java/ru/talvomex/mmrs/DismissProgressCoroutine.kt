/*
 * Closes the activator's custom progress bar, if any, and clears its reference.
 */
package ru.talvomex.mmrs

suspend fun dismissProgress(activator: QrActivator) {
    activator.customProgressBar?.dismiss()
    activator.customProgressBar = null
}
