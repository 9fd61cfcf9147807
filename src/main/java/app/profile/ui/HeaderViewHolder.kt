/*
 * Binds the profile header: name, rating number and stars, client and view counts, initials and
 * avatar image. On the first bind whose container context is a ComponentActivity, it creates one
 * ImageLoader for the holder and observes it through an AvatarImageObserver. Each full bind sets
 * itemHash to the avatar's absolute url and later asks the loader for that url. As a result, the
 * observer drops results for earlier avatars. Binding is skipped when the profile id and
 * name-with-company value match the last bind.
 */
package app.profile.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import api.model.ImageLoader
import api.model.ImageResult
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getInitials
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.view.StarsView
import java.util.Locale

class HeaderViewHolder(
    view: View
) : BaseProfileHolder(view) {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    internal var itemId: Int = DEFAULT_POSITION
    var itemHash: String? = null
    private var imageLoader: ImageLoader? = null
    internal var lastHash: String? = null

    lateinit var container: ViewGroup
    override fun bind(item: ProfileAdapterItem?) {
        val d = item?.profileData
        val currentId = d?.profileId ?: -1
        val currentHash = if (item != null && d != null) d.nameWithCompany else ""
        Log.w(
            "CameraAR-pihvh",
            "HeaderViewHolder(${this}).updateView id:(${currentId}" +
                    " ${if (currentId == itemId) "==" else "!="} $itemId), " +
                    "hash:(\"${currentHash}\" ${if (currentHash == lastHash) "==" else "!="} \"$lastHash\") " +
                    if (currentId == itemId && lastHash == currentHash) "skip" else ""
        )
        // lastHash, not itemHash, holds the compared value; itemHash carries the avatar url.
        if (currentId == itemId && lastHash == currentHash)
            return
        lastHash = currentHash
        itemId = currentId
        this.item = item
        itemHash = d?.avatar?.getAbsoluteUrl() ?: ""
        // expanded stops the loader from being created again on later binds. If the context is not
        // a ComponentActivity, no loader exists and avatar loading is skipped.
        if (!expanded) {
            val context = container.context
            if (context is ComponentActivity) {
                expanded = true
                // Асинхронный загрузчик картинки.
                val loader = ImageLoader(
                    context,
                    container.width,
                    container.height
                )
                // Наблюдатель состояния загрузки
                val observer = AvatarImageObserver(this)
                loader.observe(context, LambdaObserver<ImageResult>(observer))
                imageLoader = loader
            }
        }

        container.findViewById<TextView>(R.id.item_name)?.let {
            it.text = d?.name
            it.visibility = if (d?.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        var rate = d?.star?.toFloat() ?: 0f
        container.findViewById<TextView>(R.id.rateNumber)?.let {
            // Locale.US keeps a dot as the decimal separator; for example, 4 formats as "4.0" and
            // a missing rating as "0.0".
            it.text = String.format(Locale.US, "%3.1f", rate)
        }
        container.findViewById<StarsView>(R.id.rateStars)?.let {
            it.value = d?.star ?: 0f
            it.invalidate()
        }
        // Each count and its label are hidden only when the count is null, so a count of zero is
        // still shown.
        d?.clientsCount.let { clientsCount ->
            container.findViewById<TextView>(R.id.clients_count)?.let {
                it.text = clientsCount?.groupThousands() ?: ""
                it.visibility = if (clientsCount == null) View.GONE else View.VISIBLE
            }
            container.findViewById<TextView>(R.id.clients)?.let {
                it.text = russianPlural(clientsCount ?: 0, getLocalizedString("clients"))
                it.visibility = if (clientsCount == null) View.GONE else View.VISIBLE
            }
        }
        d?.viewsCount.let { viewsCount ->
            container.findViewById<TextView>(R.id.views_count)?.let {
                it.text = viewsCount?.groupThousands() ?: ""
                it.visibility = if (viewsCount == null) View.GONE else View.VISIBLE
            }
            container.findViewById<TextView>(R.id.views)?.let {
                    it.text = russianPlural(viewsCount?:0, getLocalizedString("views"))
                    it.visibility = if (viewsCount == null) View.GONE else View.VISIBLE
                }
        }
        // Initials are shown here before any image arrives, and AvatarImageObserver later hides
        // them or fades them out.
        val initialsView = container.findViewById<TextView>(R.id.avatarTextView)
        if (initialsView != null) {
            val name = d?.name ?: ""
            if (name.isEmpty()) {
                initialsView.visibility = View.GONE
            }
            else {
                initialsView.visibility = View.VISIBLE
                initialsView.text = getInitials(name)
            }
        }

        container.findViewById<ImageView>(R.id.avatarImageView)?.let { imageView ->
            imageView.post {
                // Загрузка аватара откладывается до следующего прохода цикла сообщений.
                imageLoader?.apply {
                    requestedWidth = imageView.width
                    // A null itemHash is sent as an empty url, and the requested width is read
                    // from the image view when the posted block runs, not during bind.
                    load(itemHash ?: "", d?.avatar?.hash)
                }
            }
        }
    }
}
