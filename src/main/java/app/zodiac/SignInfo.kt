package app.zodiac

/**
 * A zodiac sign's drawable, its title string and its date-interval string (resource ids).
 */
class SignInfo(val imageRes: Int, val title: Int, val interval: Int)
