/*
 * Display data for one sign: title, drawable, interval and text.
 */
package app.zodiac

import androidx.annotation.DrawableRes

class HoroscopeContent(
    val title: String?,
    @DrawableRes val imageRes:Int,
    val interval: String?,
    val text: String)
