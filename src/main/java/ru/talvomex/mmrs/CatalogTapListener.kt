package ru.talvomex.mmrs

import android.view.View

import kotlin.collections.mapOf

internal object CatalogTapListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Badge state defaults to false when never stored, then goes with the event.
        val badge = loadBoolVar(KEY_BADGE_CATALOG, false)
        reportEvent(STAT_CATALOG_TAP, mapOf("badge" to badge))
        postValue(SIGNAL_ON_CATALOG_TAP)
    }
}
