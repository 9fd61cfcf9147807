package app.profile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.profiles.ProfileAdapterItem

/**
 * Общий базовый класс для профильных holder-ов.
 */
open class BaseProfileHolder(view: View) : RecyclerView.ViewHolder(view) {

    /** Привязанный элемент; может быть null. */
    open var item: ProfileAdapterItem? = null

    /** Базовая реализация ничего не делает; подтипы сами сохраняют элемент. */
    open fun bind(item: ProfileAdapterItem?) {
    }

    /**
     * Defaults to false; the base bind never resets it, so a reused holder keeps its value.
     */
    open var expanded: Boolean = false
}
