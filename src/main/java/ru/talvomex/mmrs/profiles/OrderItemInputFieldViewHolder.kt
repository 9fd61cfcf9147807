/*
 * Binds one order-form input row. It takes the hint and input type from the item's inputFieldData,
 * shows a small hint label above the field only while the field has text, attaches
 * FocusValidationListener, and hides the separator for optional fields. Phone rows also get
 * PhoneNumberFormattingTextWatcher and a coroutine on the activity's lifecycleScope. Every 500 ms
 * that coroutine compares digit counts and sets or clears an error on CenterTextInputLayout. A
 * holder is rebound to other items, so bind first undoes the previous bind's phone watcher, job
 * and hint watcher to keep listeners from piling up.
 */
package ru.talvomex.mmrs.profiles

import android.content.Context
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.profile.ui.ActionObserver
import app.profile.ui.BaseProfileHolder
import app.profile.ui.FocusValidationListener
import app.profiles.ProfileAdapterItem
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isPhone
import ru.talvomex.mmrs.maxPhoneDigits
import ru.talvomex.mmrs.weakObserve

class OrderItemInputFieldViewHolder(itemView: ConstraintLayout):

    BaseProfileHolder(itemView) {

    /**
     * The item view typed as a ViewGroup; every child lookup and the context come from it.
     */
    val container: ViewGroup = itemView
    /**
     * One instance per holder, so removeTextChangedListener can find and remove it by identity on
     * rebind.
     */
    private val phoneWatcher = PhoneNumberFormattingTextWatcher()
    /**
     * The current phone-check loop, cancelled at the start of each bind. It stays null when the
     * context is not a FragmentActivity.
     */
    private var phoneJob: Job? = null
    /**
     * The hint watcher added by the last bind, kept so the next bind can remove it.
     */
    private var hintWatcher: TextWatcher? = null

    override fun bind(item: ProfileAdapterItem?) {
        // Stored first, because every later read goes through this.item.
        this.item = item

        // Works as a one-time guard, so the PULL_SIGNAL observer is registered only once per
        // holder, not on every rebind.
        if (!expanded) {
            expanded = true
            (container.context as? FragmentActivity)?.also { "PULL_SIGNAL".weakObserve(it, ActionObserver(1, this@OrderItemInputFieldViewHolder)) }
         }

        container.findViewById<TextInputEditText>(R.id.textInputEditText)?. also { editText ->

            val hint = this.item?.inputFieldData?.hint ?: ""
            val type = this.item?.inputFieldData?.type ?: ""

            editText.hint = hint

            // Removed unconditionally and re-added only at the end for phone rows, so a recycled
            // phone holder does not format other fields.
            editText.removeTextChangedListener(phoneWatcher)

            phoneJob?.cancel()

            when(type) {
                "phone" -> {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE)

                    phoneJob = (container.context as? FragmentActivity)?.lifecycleScope?.launch {
                        // Takes the starting digit count; if the coroutine is already cancelled it
                        // exits immediately. For "+7 999" the count is 4.
                        var backSpaceCount = if (isActive) editText.editableText?.count { it.isDigit() } ?: 0 else return@launch

                        delay(500)

                        do {
                            val newBackSpaceCount = editText.editableText?.count { it.isDigit() } ?: 0

                            // Validates only when the count crosses the limit between ticks. With
                            // a limit of 10, ticks that see 10 and then 11 digits check once;
                            // later ticks at 11 or 12 do not check again.
                            if (backSpaceCount <= maxPhoneDigits && newBackSpaceCount > maxPhoneDigits) {

                                container.findViewById<CenterTextInputLayout>(R.id.textInputLayout)?.also {
                                    val phoneNumber = editText.text.toString()
                                    // Empty text never gets an error because of the length test.
                                    // Otherwise the error appears only when isPhone rejects the
                                    // text.
                                    if ((phoneNumber.isEmpty() || !phoneNumber.isPhone()) && editText.text.toString().length > 0 ) {
                                        it.error = getLocalizedString("not_like_phone")
                                    } else {
                                        it.error = null
                                        // Turning error display off as well collapses the error
                                        // area instead of leaving blank space.
                                        it.isErrorEnabled = false
                                    }
                                }
                            }

                            // After cancellation the loop exits at the next check; delay also
                            // stops on cancellation.
                            if(! isActive) {
                                return@launch
                            }  else {
                                // Re-read after the check and used as the baseline for the next
                                // 500 ms tick.
                                backSpaceCount = editText.editableText?.count { it.isDigit() } ?: 0
                                delay(500)
                            }

                        } while(true)
                    }
                }
                "email" -> editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                else -> { editText.setInputType(InputType.TYPE_CLASS_TEXT) }
            }

            container.findViewById<TextView>(R.id.hintTextView)?.also{ hintTextView ->

                hintTextView.text = hint

                // The previous bind's watcher is removed first; otherwise each rebind would add
                // another one.
                hintWatcher?.let { editText.removeTextChangedListener(it) }
                hintWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                    // The label is updated only when the text changes, not at bind time, so a
                    // prefilled field keeps whatever label state the layout gives it.
                    override fun afterTextChanged(s: Editable?) {
                        if(editText.text?.length ?: 0 == 0 &&  hintTextView.visibility == View.VISIBLE) {
                            hintTextView.visibility = View.GONE
                            editText.setPadding(editText.paddingLeft, 0, editText.paddingRight, editText.paddingBottom)
                        } else if ((editText.text?.length ?: 0 > 0) && (hintTextView.visibility != View.VISIBLE)) {
                            hintTextView.visibility = View.VISIBLE
                            // 12 dp converted to pixels: density 2.0 gives 24 px, and the fallback
                            // density of 1 gives 12 px.
                            val padding = ((container.context?.resources?.displayMetrics?.density ?: 1f) * 12).toInt()
                            editText.setPadding(editText.paddingLeft, padding, editText.paddingRight, editText.paddingBottom)

                        }
                    }
                }.also { editText.addTextChangedListener(it) }

                // setOnFocusChangeListener replaces the previous listener, so no removal is needed
                // on rebind.
                editText.setOnFocusChangeListener(FocusValidationListener(type, this, hintTextView, editText))


            }

            // The formatter is re-attached only for phone rows, after the removal at the top of
            // bind.
            if (type == "phone") editText.addTextChangedListener(phoneWatcher)
        }

        container.findViewById<View>(R.id.separator)?.also {
            // A null isOptional counts as required, so the separator stays visible.
            it.visibility = if (this.item?.inputFieldData?.isOptional == true) View.GONE else View.VISIBLE
        }

    }

    /**
     * A TextInputLayout created from XML through its two-argument constructor. Its only change is
     * to center the error text whenever error display is turned on.
     */
    class CenterTextInputLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?
    ) : TextInputLayout(context, attrs) {
        override fun setErrorEnabled(enabled: Boolean) {
            super.setErrorEnabled(enabled)
            // The error view is looked up after super, so Material has already created it when
            // error display is enabled.
            if (enabled) {
                try {
                    // Получаем TextView ошибки
                    val errorView = findViewById<TextView>(com.google.android.material.R.id.textinput_error)

                    // Настраиваем контейнер ошибки
                    (errorView.parent as FrameLayout).apply {
                        // Any failure here, such as a different parent type or a missing view, is
                        // caught below and only printed.
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }

                    // Центрируем текст ошибки
                    errorView.gravity = Gravity.CENTER

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
