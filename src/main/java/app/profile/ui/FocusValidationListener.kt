/*
 * Runs on every focus change of an order form field. When the field loses focus, it checks the
 * text by type: "phone" and "email" must match their format, and any other type gets a length
 * check. It then sets or clears the error on the owner's textInputLayout. Whatever the type, the
 * floating label turns to the accent color while the field has focus and back to text2 when it
 * loses it. The layout is looked up under owner.container on each call, so nothing happens to
 * errors when that layout is absent.
 */
package app.profile.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import androidx.core.content.res.ResourcesCompat
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.isEmail
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isPhone
import ru.talvomex.mmrs.profiles.OrderItemInputFieldViewHolder

internal class FocusValidationListener(
    private val type: String,
    private val owner: OrderItemInputFieldViewHolder,
    private val floatText: TextView,
    private val editText: TextInputEditText
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        val v = owner.container
        // Validation happens only when focus is lost; gaining focus leaves any existing error in
        // place.
        when (type) {
            "phone" -> {
                v.findViewById<OrderItemInputFieldViewHolder.CenterTextInputLayout>(R.id.textInputLayout)
                    ?.let { editTextLayout ->
                        if (!hasFocus) {
                            val text = editText.text.toString()
                            // The condition amounts to "non-empty and not a phone", so an empty
                            // field clears the error: "abc" shows not_like_phone, "" clears it.
                            if ((text.isEmpty() || !text.isPhone()) &&
                                editText.text.toString().isNotEmpty()
                            ) {
                                editTextLayout.error = getLocalizedString("not_like_phone")
                            } else {
                                editTextLayout.error = null
                                // Clearing the message alone would leave the error state on;
                                // turning isErrorEnabled off removes it as well.
                                editTextLayout.isErrorEnabled = false
                            }
                        }
                    }
            }

            "email" -> {
                v.findViewById<OrderItemInputFieldViewHolder.CenterTextInputLayout>(R.id.textInputLayout)
                    ?.let { editTextLayout ->
                        if (!hasFocus) {
                            val text = editText.text.toString()
                            // Same rule as for phone: an empty field is accepted, and a non-empty
                            // text that fails isEmail gets not_like_email.
                            if ((text.isEmpty() || !text.isEmail()) &&
                                editText.text.toString().isNotEmpty()
                            ) {
                                editTextLayout.error = getLocalizedString("not_like_email")
                            } else {
                                editTextLayout.error = null
                                editTextLayout.isErrorEnabled = false
                            }
                        }
                    }
            }

            else -> {
                v.findViewById<OrderItemInputFieldViewHolder.CenterTextInputLayout>(R.id.textInputLayout)
                    ?.let { editTextLayout ->
                        if (!hasFocus) {
                            // The check is ">= 100", so a text of exactly 100 characters already
                            // shows the error, and 99 clears it.
                            if (editText.text.toString().length >= 100 &&
                                editText.text.toString().isNotEmpty()
                            ) {
                                val errT = getLocalizedString("too_much_characters")
                                // The {max} placeholder in the localized message is filled with
                                // 100.
                                val c = errT.replace("{max}", 100.toString())
                                editTextLayout.error = c
                            } else {
                                editTextLayout.error = null
                                editTextLayout.isErrorEnabled = false
                            }
                        }
                    }
            }
        }

        // The label color follows focus on every call, independent of the validation above.
        when (hasFocus) {
            true -> {
                floatText.setTextColor(
                    ResourcesCompat.getColor(
                        v.context.resources,
                        R.color.colorAccent, null
                    )
                )
            }

            false -> {
                floatText.setTextColor(
                    ResourcesCompat.getColor(
                        v.context.resources,
                        R.color.text2, null
                    )
                )
            }
        }
    }
}
