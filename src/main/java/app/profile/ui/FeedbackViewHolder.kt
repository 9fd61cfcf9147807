/*
 * Binds a feedback tile and opens the camera screen for it. bind sets the padding from the tile's
 * position and installs a click handler. openFeedbackCoroutine waits 300 ms, clears the shared
 * sending flag and saves preference values. It then starts an activity named by class, passing the
 * feedback data as JSON.
 */
package app.profile.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.profiles.ProfileAdapterItem
import app.profiles.JsonHolder
import kotlinx.coroutines.delay
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.saveBoolVar
import ru.talvomex.mmrs.saveIntVar
import unnamed.FeedbackData
import ru.talvomex.mmrs.profiles.ProfileItemFeedbackViewHolder

class FeedbackViewHolder(view: View) : BaseProfileHolder(view) {

    lateinit var container: ViewGroup

    companion object {
        const val DEFAULT_POSITION = 0
    }

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        val positionInBranch = item?.positionInBranch ?: DEFAULT_POSITION
        // The remainder modulo 3 picks the side padding, and positions 0 to 2 also get 40 of top
        // padding. For example, position 4 gives remainder 1 and padding (5, 0, 5, 5).
        when (positionInBranch % 3) {
            0 -> {
                if (positionInBranch == 0)
                    container.setPadding(10, 40, 0, 5)
                else
                    container.setPadding(10, 0, 0, 5)
            }
            1 -> {
                if (positionInBranch == 1)
                    container.setPadding(5, 40, 5, 5)
                else
                    container.setPadding(5, 0, 5, 5)
            }
            2 -> {
                if (positionInBranch == 2) {
                    container.setPadding(0, 40, 10, 5)
                } else
                    container.setPadding(0, 0, 10, 5)
            }
        }
        container.setOnClickListener(ClickHandler(3, this))
    }

    // Открывает экран камеры с данными отзыва.
    suspend fun openFeedbackCoroutine() {
        delay(300)
        ProfileItemFeedbackViewHolder.isFeedbackSending = false
        val intent = Intent()
        "need_feedback_help".saveBoolVar(true)
        "companyId".saveIntVar(item?.feedbackData?.companyId ?: item?.profileData?.companyId ?: DEFAULT_POSITION)
        val mainActivity = itemView.context
        intent.setClassName(container.context, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
        // The extra is null when the item has no feedback data.
        intent.putExtra("feedbackData", item?.feedbackData?.let {
            JsonHolder.json.encodeToString(
                FeedbackData.serializer(),
                it
            )
        })
        // Any failure to start the activity is shown as a long toast instead of being thrown.
        try {
            mainActivity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(mainActivity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
        }
    }
}
