/*
 * Click handler that reads the catalog badge flag, attaches it under "badge" to the catalog-tap
 * statistic, and then posts the catalog-tap signal.
 */
package ru.talvomex.mmrs

import android.view.View

import kotlin.collections.mapOf

internal object CatalogTapListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val badge = KEY_BADGE_CATALOG.loadBoolVar(false)
        STAT_CATALOG_TAP.reportEvent(mapOf("badge" to badge))
        SIGNAL_ON_CATALOG_TAP.postValue()
    }
}
