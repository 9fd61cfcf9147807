package app.camera

import android.content.Intent
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import ru.talvomex.mmrs.getLocalizedString
import kotlin.coroutines.Continuation

/**
 * Opens the profile screen of a review's profile (ActionClickListener 4, the preview card's
 * profile tap) with the profile JSON, as the push message does.
 */
class OpenProfileCoroutine(
    val view: View?,
    val holder: UploadPreviewHolder,
    val profile: String,
    val completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val context = (view ?: holder.rootView).context
        val intent = Intent()
        intent.setClassName(context, "ru.talvomex.mmrs.profiles.ProfileActivity")
        intent.putExtra("profileItem", profile)
        intent.putExtra("from", "review")
        try {
            context.startActivity(intent)
        } catch (ex: Exception) {
            Toast.makeText(context, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
        }
    }
}
