package fonts

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/**
 * Loads the app's bundled fonts; null when the font can't be read.
 */
object FontLoader {
    fun getFont(context: Context, fontResId: Int): Typeface? =
        try {
            ResourcesCompat.getFont(context, fontResId)
        } catch (e: Exception) {
            null
        }
}
