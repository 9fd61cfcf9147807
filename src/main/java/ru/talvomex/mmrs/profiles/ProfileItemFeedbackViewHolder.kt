/*
 * Binds one feedback entry into a three-column grid cell: padding by column, media preview, rating
 * stars, status views, and a click that opens a video preview. While the video status is 0 or 1,
 * it starts a job tied to the activity lifecycle that polls the review API and animates a text
 * indicator. A reply with status 1 or 3 replaces the item's feedback and binds the holder again.
 * Each bind first cancels the previous job, and a companion flag shared by all holders drops
 * clicks that overlap.
 */
package ru.talvomex.mmrs.profiles

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.profile.ui.BaseProfileHolder
import app.profiles.CompanyReviewApi
import app.profiles.JsonHolder
import app.profiles.ProfileAdapterItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.view.StarsView
import unnamed.FeedbackData

class ProfileItemFeedbackViewHolder(view: View) : BaseProfileHolder(view) {

    lateinit var container: ViewGroup
    private var loadJob: Job? = null
    private var detailsBinder: PhotoViewHolder? = null

    override fun bind(item: ProfileAdapterItem?)
    {
        // Cancelled first, so a recycled holder stops polling for the feedback it showed before.
        loadJob?.cancel()
        loadJob = null
        this.item = item

        if (!expanded)
        {
            // The details binder is created once per holder and reused on later binds.
            expanded = true
            if (detailsBinder == null)
                detailsBinder = PhotoViewHolder(container)
        }

        // Three-column grid: side padding depends on the column, the first row gets extra top padding
        val index0 = item?.positionInBranch ?: 0
        // Example: positionInBranch 4 gives column 1, and since it is not 1 it gets no top
        // padding: setPadding(5, 0, 5, 5).
        when (index0 % 3){
            0 -> {
                if (index0 == 0) container.setPadding(10, 40, 0, 5) else container.setPadding(10, 0, 0, 5)
            }
            1 -> {
                if (index0 == 1) container.setPadding(5, 40, 5, 5) else container.setPadding(5, 0, 5, 5)
            }
            2 -> {
                if (index0 == 2) container.setPadding(0, 40, 10, 5) else container.setPadding(0, 0, 10, 5)
            }
        }

        // Only the first photo item built from the media is bound.
        item?.feedbackData?.media?.let { media ->
            val imageItems = listOf(media).toPhotoAdapterItems()
            imageItems.firstOrNull()?.let { detailsBinder?.bind(it) }
        }

        container.findViewById<StarsView>(R.id.starsView)?.value = item?.feedbackData?.rating?.toFloat() ?: 0.0f

        container.findViewById<View>(R.id.ratingView)?.let {
            val status = item?.feedbackData?.videoStatus ?: 0
            // Statuses 0 to 2 hide this view. A negative status or one above 2 shows it with the
            // localized error word and the number, e.g. status 5 gives the word followed by ": 5".
            if (status <= 2 && status >= 0) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.textViewMediaStatus)?.text = getLocalizedString("error") + ": " + status
            }
        }

        container.findViewById<View>(R.id.processingView)?.let { processingView ->
            processingView.findViewById<TextView>(R.id.textView)?.text = getLocalizedString("processing")
            val status = item?.feedbackData?.videoStatus ?: 0
            // Only statuses 0 and 1 show the processing view and start polling. A missing feedback
            // id, or a context that is not a ComponentActivity, leaves the view visible with no
            // job.
            if (status != 0 && status != 1) {
                processingView.visibility = View.GONE
            } else {
                processingView.visibility = View.VISIBLE
                loadJob?.cancel()
                loadJob = null
                val id = item?.feedbackData?.id ?: return@let
                (container.context as? ComponentActivity)?.let { activity ->
                    loadJob = activity.lifecycleScope.launch {
                        loopRequests(this, id)
                    }
                }
            }
        }

        container.setOnClickListener {
            // Runs on the main dispatcher outside the holder's job, so binding again does not
            // cancel a pending click.
            CoroutineScope(Dispatchers.Main).launch {
                requestFeedbackCoroutine()
            }
        }
    }

    private suspend fun requestFeedbackCoroutine() {
        // The shared flag drops any click that arrives during another click's 300 ms wait.
        if (isFeedbackSending) return
        isFeedbackSending = true
        delay(300)
        isFeedbackSending = false
        val intent = Intent()
        val context: Context = itemView.context
        intent.setClass(container.context, VideoPreviewActivity::class.java)
        // The feedback travels as a JSON string under the feedbackData extra; with no feedback the
        // extra is null.
        val feedbackData = item?.feedbackData?.let { JsonHolder.json.encodeToString(FeedbackData.serializer(), it) }
        intent.putExtra("feedbackData", feedbackData)
        // Any exception from starting the activity is caught and shown as a long toast.
        try { context.startActivity(intent) } catch (e: Exception) { Toast.makeText(context, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show() }
    }

    private suspend fun loopRequests(scope: CoroutineScope, itemId: Int) {
        // After 5 seconds, and only if the context is a FragmentActivity, this creates an API
        // object, observes its result with the activity as owner, and sends the first request for
        // the id.
        delay(5000)
        var i = 0
        var requestResult = 0
        var api: CompanyReviewApi? = null
        (container.context as? FragmentActivity)?.let { lifecycleOwner ->
            api = CompanyReviewApi(lifecycleOwner).apply {
                result.observe(lifecycleOwner) {
                    // Answers for a feedback this holder no longer shows are ignored.
                    if (item?.feedbackData?.id != itemId) return@observe
                    when(val status = it.internalStatus) {
                        0 -> requestResult = 0
                        1 -> {
                            requestResult = 1
                            item?.feedbackData = it.review
                            bind(item)
                        }
                        3 -> {
                            requestResult = 3
                            item?.feedbackData = it.review
                            bind(item)
                        }
                        else -> {
                            // Any other non-null status also ends the loop; a null status counts
                            // as 0 and keeps it running.
                            requestResult = status ?: 0
                        }
                    }
                }
                run(listOf("id" to itemId.toString()))
            }
        }

        val textView = container.findViewById<View>(R.id.processingView)
            ?.findViewById<TextView>(R.id.textView) ?: return
        // Animate the indicator until a status other than 0 arrives or the job is cancelled
        while (scope.isActive && requestResult == 0) {
            // Four frames cycle, one every 200 ms tick.
            when (i % 4) {
                0 -> textView.text = "\u25A0\u25A1\u25A1"
                1 -> textView.text = "\u25A1\u25A0\u25A1"
                2 -> textView.text = "\u25A1\u25A1\u25A0"
                3 -> textView.text = "\u25A1\u25A0\u25A1"
            }
            // i counts 200 ms ticks, so 25 ticks make the 5 seconds between repeated requests.
            i++
            // While the status stays 0, the request is repeated every 5 seconds.
            if (i % 25 == 0) api?.run(listOf("id" to itemId.toString()))
            delay(200)
        }
    }

    companion object {
        /**
         * Kept in the companion, so one pending click blocks clicks on every holder in the
         * process.
         */
        var isFeedbackSending = false
    }

}
