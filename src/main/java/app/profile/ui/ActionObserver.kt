/*
 * Runs one screen action picked by kind each time the observed LiveData changes, casting target to
 * the screen or holder that kind expects; a target of another type throws ClassCastException. Only
 * kind 1 reads the posted value, and the other kinds treat the change as a bare trigger.
 */
package app.profile.ui

import android.content.Intent
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.OrderItemInputFieldViewHolder
import ru.talvomex.mmrs.profiles.ProfilesActivity

/**
 * kind 0: NEED_RESET_INPUTS on OrderActivity, clears the order input fields.
 * kind 1: PULL_SIGNAL on an input field holder, puts its type -> text into the posted map.
 * kind 2, 3: the footer's gallery tap on ProductActivity / ProfileActivity.
 * other kinds: the footer's camera tap on ProfilesActivity.
 */
class ActionObserver(
    private val kind: Int,
    private val target: Any
) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        when (kind) {
            0 -> {
                val a = target as OrderActivity
                // Only the rows currently attached to the RecyclerView are visited, through
                // childCount and getChildAt.
                val rv = a.findViewById<RecyclerView>(R.id.product_items) ?: return
                for (i in 0 until rv.childCount) {
                    rv.getChildAt(i).findViewById<TextInputEditText>(R.id.textInputEditText)?.setText("")
                }
            }
            1 -> {
                val holder = target as OrderItemInputFieldViewHolder
                @Suppress("UNCHECKED_CAST")
                val params = t as? MutableMap<String, String> ?: return
                val type = holder.item?.inputFieldData?.type ?: return
                // A missing text field gives an empty string, so the type is still put into the
                // map.
                val text = holder.container.findViewById<TextInputEditText>(R.id.textInputEditText)?.text?.toString() ?: ""
                params[type] = text
            }
            2, 3 -> {
                val a = target as android.app.Activity
                val intent = Intent()
                intent.setClassName(a, "ru.talvomex.mmrs.gallery.GalleryActivity")
                // CLEAR_TOP together with SINGLE_TOP brings an existing gallery activity below
                // this one to the front instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
            else -> {
                val a = target as ProfilesActivity
                val intent = Intent()
                // The camera screen is named by a class-name string, so a wrong name fails only at
                // start time with ActivityNotFoundException.
                intent.setClassName(a, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                a.startActivity(intent)
            }
        }
    }
}
