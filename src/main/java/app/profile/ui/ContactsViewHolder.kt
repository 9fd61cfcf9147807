/*
 * Binds a profile's contact section by choosing which of six contact rows are visible and giving
 * each row a click listener. Phone, email and the first contact of each of two types are read and
 * turned into presence flags. These flags are combined into plain and "plus" variants of the phone
 * and email rows. Binding is skipped when the profile id and contacts text match the last bind.
 * updateStatistics sends a view report for the hosting activity's company.
 */
package app.profile.ui

import android.util.Log
import android.view.View
import android.view.ViewGroup
import activation.buildUrl
import app.profiles.ProfileAdapterItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.postText
import ru.talvomex.mmrs.profiles.ProfileActivity

class ContactsViewHolder(view: View) : BaseProfileHolder(view) {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    internal var itemId: Int = DEFAULT_POSITION
    internal var itemHash: String? = null
    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        val currentId = item?.profileData?.profileId ?: -1
        val currentHash = item?.profileData?.contactsText ?: ""
        // itemHash starts as null and currentHash is never null, so the first bind always runs; a
        // null item binds as id -1 with an empty hash.
        if (currentId == itemId && currentHash == itemHash)
            return
        itemHash = currentHash
        itemId = currentId
        val watsappUrl = item?.profileData?.contacts?.let { c ->
            val contact = c.firstOrNull {
                it?.type == "whatsapp"
            }
            contact?.value
        }
        val telegram = item?.profileData?.contacts?.let { c ->
            val contact = c.firstOrNull {
                it?.type == "telegram"
            }
            contact?.value
        }
        val phone = item?.profileData?.phone
        val email = item?.profileData?.email
        val isPhone = !phone.isNullOrEmpty()
        val isWhatsapp = !watsappUrl.isNullOrEmpty()
        val isTelegram = !telegram.isNullOrEmpty()
        val isEmail = !email.isNullOrEmpty()

        // Worked example: with a phone, an email and a "whatsapp" contact but no "telegram"
        // contact, isPhoneOnly and isEmailPlus are true and the other two flags are false. So the
        // plain phone row and the email plus row are shown.
        val isPhoneOnly = isPhone && (!isWhatsapp || !isTelegram)
        val isPhonePlus = isPhone && isWhatsapp && isTelegram
        val isEmailOnly = isEmail && !isWhatsapp && !isTelegram
        val isEmailPlus = isEmail && (isWhatsapp && isTelegram || isWhatsapp && isPhone || isTelegram && isPhone)

        val contact_item_whatsapp: View? = container.findViewById(R.id.contact_item_whatsapp)
        val contact_item_telegram: View? = container.findViewById(R.id.contact_item_telegram)
        val item_contact_phone: View? = container.findViewById(R.id.item_contact_phone)
        val item_contact_phone_plus: View? = container.findViewById(R.id.item_contact_phone_plus)
        val item_contact_email: View? = container.findViewById(R.id.item_contact_email)
        val item_contact_email_plus: View? = container.findViewById(R.id.item_contact_email_plus)
        contact_item_whatsapp?.visibility = if (isWhatsapp) View.VISIBLE else View.GONE
        contact_item_telegram?.visibility = if (isTelegram) View.VISIBLE else View.GONE
        item_contact_phone?.visibility = if (isPhoneOnly) View.VISIBLE else View.GONE
        item_contact_phone_plus?.visibility = if (isPhonePlus) View.VISIBLE else View.GONE
        item_contact_email?.visibility = if (isEmailOnly) View.VISIBLE else View.GONE
        item_contact_email_plus?.visibility = if (isEmailPlus) View.VISIBLE else View.GONE
        // Listeners are replaced on every full bind, so each one captures the current item's
        // values.
        contact_item_whatsapp?.setOnClickListener(ContactClickListener(this, 1, watsappUrl))
        contact_item_telegram?.setOnClickListener(ContactActionListener(this, telegram, 1))
        item_contact_phone?.setOnClickListener(ContactClickListener(this, 0, item))
        item_contact_phone_plus?.setOnClickListener(ContactActionListener(this, item, 0))
        item_contact_email?.setOnClickListener(ContactClickListener2(this, item))
        item_contact_email_plus?.setOnClickListener(CompositeClickListener(this, 1, item))
    }

    fun updateStatistics() {
        // Returns without reporting when the holder's context is not a ProfileActivity.
        val activity = itemView.context as? ProfileActivity ?: return
        val companyId = activity.companyId
        // The request runs on the IO dispatcher, and its response or any exception is only logged;
        // nothing reaches the caller.
        MainScope().launch(Dispatchers.IO) {
            val url =
                buildUrl("company-viewed?id=$companyId", "/web/api/v2/catalog")
            try {
                val text = postText(url)
                Log.w("CameraAR-picvh", "POST \"$url\"\n$text")
            } catch (e: Exception) {
                Log.e("CameraAR-picvh", "POST \"$url\"\n$e")
            }
        }
    }
}
