/*
 * Builds the problem-report form. onCreateView inflates the data-bound layout and stores the
 * binding. onViewCreated then subscribes observers to the view model's name, email, phone and
 * city, and wires the buttons and field listeners. Both methods get ReportAProblemViewModel from
 * ViewModelProvider(this), so the layout and the observers share one fragment-scoped instance.
 * Each of the three text fields shows a floating label once it holds text and hides it when
 * emptied, moving the field's top padding to make room. ResponseHandler reads the lateinit
 * viewModel and binding, so both lifecycle methods must run before any response arrives.
 */
package ru.talvomex.katalog.photographers.reportaproblem

import android.app.Activity
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.login.LoginFormBinding
import app.clicks.PhotographerStateObserver
import com.google.android.material.textfield.TextInputEditText
import photographers.listeners.ButtonClickListener
import photographers.listeners.EditorActionListener
import photographers.listeners.ErrorClearingObserver
import photographers.listeners.InputLayoutFocusListener
import photographers.listeners.ReportAProblemViewModel
import photographers.listeners.SubmitClickListener
import photographers.listeners.TextViewFocusColorListener
import photographers.listeners.TextViewFocusListener
import ru.talvomex.katalog.photographers.ticket.CustomTextInputLayout
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.view.BlueButton

class ReportAProblemFragment : Fragment() {
    companion object {
        const val defaultCode = 0
    }

    /**
     * Assigned in onViewCreated. ResponseHandler writes status and message into it.
     */
    lateinit var viewModel : ReportAProblemViewModel

    /**
     * Set in onCreateView. ResponseHandler forces a full rebind through it after each response.
     */
    lateinit var binding: LoginFormBinding

    override fun onViewCreated(view: View, bundle: Bundle?) {
        // If the view's context is not a LifecycleOwner, the method returns at once and no
        // observers or listeners are attached.
        val fragment = view.context as? LifecycleOwner ?: return
        // The same early return applies when the context is not an Activity, for example when it
        // is a wrapping context.
        val activity = view.context as? Activity ?: return

        // Scoped to this fragment, so this is the instance onCreateView already handed to the
        // binding.
        viewModel = ViewModelProvider(this).get(ReportAProblemViewModel::class.java)

        // One observer instance is shared by name, email and city, while phone gets its own
        // error-clearing observer.
        val stateObserver = PhotographerStateObserver(2, this)
        val errorClearingObserver = ErrorClearingObserver(this, view, 0)

        with(viewModel) {
            // Name, email, phone and city are all bound to the view's lifecycle, so they stop
            // receiving updates when the view is destroyed.
            name.observe(viewLifecycleOwner, stateObserver)
            email.observe(viewLifecycleOwner, stateObserver)
            phone.observe(viewLifecycleOwner, errorClearingObserver)
            city.observe(viewLifecycleOwner, stateObserver)
        }

        // Both button lookups are nullable, so if the layout lacks a button, no listener is set on
        // it.
        val submitLoginButton: BlueButton? = view.findViewById(R.id.submit_request_photographer)
        submitLoginButton?.setOnClickListener(SubmitClickListener(activity, this, fragment, 0))

        val cancelLoginButton: BlueButton? = view.findViewById(R.id.cancel_request_photographer)

        cancelLoginButton?.isEnabled = true

        // The cancel listener is handed the submit button, which may be null.
        cancelLoginButton?.setOnClickListener(ButtonClickListener(submitLoginButton, 0))

        val message =
            view.findViewById<EditText>(R.id.textValue_rtp)
        val messageFloatText = view.findViewById<TextView>(R.id.floatText_rtp)

        // Repeats the logic of updateFloatText, but reserves 22 dp of top padding instead of 12
        // dp.
        message?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                with(messageFloatText) {
                    // Hides the label only while it is shown, so further edits on an empty field
                    // change nothing. The top padding goes back to 0.
                    if(message.text.isEmpty() && visibility == View.VISIBLE) {
                        visibility = View.GONE

                        message.setPadding(message.paddingLeft,0,message.paddingRight,message.paddingBottom)
                    }
                    else {
                        if(visibility != View.VISIBLE && message.text.isNotEmpty()) {
                            visibility = View.VISIBLE

                            val scale =
                                this@ReportAProblemFragment.context?.resources?.displayMetrics?.density ?: 1f

                            // Converts 22 dp to pixels, e.g. density 2.0 gives 44 px. With no
                            // context, density falls back to 1 and the result is 22 px.
                            val remapY = (22 * scale).toInt()

                            message.setPadding(message.paddingLeft,remapY,message.paddingRight,message.paddingBottom)
                        }
                    }
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })
        message?.onFocusChangeListener = TextViewFocusListener(messageFloatText, this, 0)

        val name = view.findViewById<EditText>(R.id.textValue_rtp_name)
        val nameFloatText = view.findViewById<TextView>(R.id.floatText_rtp_name)

        // The name field uses the shared helper, so its label gets 12 dp of room.
        name.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateFloatText(name, nameFloatText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })

        name.onFocusChangeListener = TextViewFocusColorListener(nameFloatText, this, 0)

        val emailOrPhone = view.findViewById<TextInputEditText>(R.id.textValue_rtp_email)
        val emailOrPhoneFloatText = view.findViewById<TextView>(R.id.floatText_rtp_email)
        // This field gets phone-number formatting as well as the label watcher registered below.
        emailOrPhone.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        emailOrPhone.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateFloatText(emailOrPhone, emailOrPhoneFloatText)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })

        val layout = view.findViewById<CustomTextInputLayout>( R.id.textValue_rtp_email_layout)
        // The focus listener receives both the surrounding layout and the floating label.
        emailOrPhone.onFocusChangeListener = InputLayoutFocusListener(layout, this, emailOrPhoneFloatText, 0)
        emailOrPhone.setOnEditorActionListener(
            EditorActionListener(0)
        )

        Log.w("request", " onActivityCreated end")
    }

    /**
     * Shows floatTextView and adds top padding when textView gains its first character. It hides
     * the label and sets the top padding to 0 when the text becomes empty. Edits that stay
     * non-empty, or stay empty, leave both untouched. Left, right and bottom padding are always
     * kept.
     */
    fun updateFloatText(textView: EditText, floatTextView: TextView) {
        textView.apply {
            if(text.isEmpty() && floatTextView.visibility == View.VISIBLE) {
                floatTextView.visibility = View.GONE

                setPadding(paddingLeft,0,paddingRight,paddingBottom)
            } else {
                if(floatTextView.visibility != View.VISIBLE && text.isNotEmpty()) {

                    floatTextView.visibility = View.VISIBLE

                    // Добавляем место.
                    val scale =
                        this@ReportAProblemFragment.context?.resources?.displayMetrics?.density ?: 1f

                    // 12 dp in pixels, with toInt truncating, e.g. density 2.625 gives 31.5 and
                    // then 31 px.
                    val remapY = (12 * scale).toInt()

                    setPadding(paddingLeft,remapY,paddingRight,paddingBottom)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    // View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment returns the root and does not
        // attach it itself.
        val view = DataBindingUtil.inflate<LoginFormBinding>(
            inflater, R.layout.login_form, container, false
        )


        with(view) {
            // Data binding observes LiveData through the fragment view's lifecycle.
            lifecycleOwner = viewLifecycleOwner
            // Uses the same ViewModelProvider(this) store that onViewCreated queries later, so the
            // layout and the observers see the same LiveData.
            setViewModel(ViewModelProvider(
                this@ReportAProblemFragment
            ).get(ReportAProblemViewModel::class.java))

            // Kept so that ResponseHandler can invalidate and rebind the layout.
            binding = this
        }

        return view.root
    }

}
