package photographers.api

/**
 * One promo page as fetched; text is null where loading stopped.
 */
class TextStyle(val text: String?)
