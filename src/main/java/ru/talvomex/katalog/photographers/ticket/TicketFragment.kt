/*
 * Shows the ticket form and wires it to TicketViewModel. onCreateView inflates the binding and
 * hands the ViewModel to the layout. onViewCreated then connects the input LiveData to observers,
 * attaches the submit listeners, and gives each text field a floating label that appears once the
 * field has text. ticketRepository must be assigned before the view is created, because
 * onViewCreated copies it into the ViewModel.
 */
package ru.talvomex.katalog.photographers.ticket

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
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.login.DropdownFormBinding
import photographers.api.ResponseRubricMeta
import photographers.listeners.ButtonClickListener
import photographers.listeners.ErrorClearingObserver
import photographers.listeners.ImeActionListener
import photographers.listeners.InputLayoutFocusListener
import photographers.listeners.SubmitClickListener
import photographers.listeners.TextViewFocusColorListener
import photographers.listeners.TextViewFocusListener
import ticket.ui.TicketObserver
import ticket.ui.TicketViewModel
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.view.BlueButton

class TicketFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: DropdownFormBinding
    lateinit var viewModel: TicketViewModel
    /**
     * Never assigned here; the code that creates the fragment has to set it before onViewCreated
     * runs.
     */
    lateinit var ticketRepository: ResponseRubricMeta

    companion object {
        const val NO_FLAGS = 0
        /**
         * Only two transitions change anything: text emptied while the label is visible, or text
         * entered while the label is hidden. For example, typing the first character at density
         * 2.0 shows the label and sets the top padding to 24px. Clearing the field hides the label
         * and sets the top padding back to NO_FLAGS, which is 0.
         */
        fun updateHintVisibility(fragment: TicketFragment, inputField: EditText, floatingLabel: TextView) {
            val isTextEmpty = inputField.text.isEmpty()
            val isLabelVisible = floatingLabel.visibility == View.VISIBLE
            if (isTextEmpty && isLabelVisible) {
                floatingLabel.visibility = View.GONE
                inputField.setPadding(inputField.paddingLeft, NO_FLAGS, inputField.paddingRight, inputField.paddingBottom)
            } else if (inputField.text.isNotEmpty() && !isLabelVisible) {
                floatingLabel.visibility = View.VISIBLE
                // If the fragment is detached and has no context, density falls back to 1, so the
                // padding is 12px.
                val dp = fragment.context?.resources?.displayMetrics?.density ?: 1f
                val paddingTopPx = (12 * dp).toInt()
                inputField.setPadding(inputField.paddingLeft, paddingTopPx, inputField.paddingRight, inputField.paddingBottom)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the view's context is not both a LifecycleOwner and an Activity, the method returns
        // and none of the listeners or observers below are attached.
        val owner = (view.context as? LifecycleOwner) ?: return
        val activity = view.context as? Activity ?: return

        // Asking the fragment-scoped provider again returns the same instance that onCreateView
        // bound to the layout, so both share one state.
        viewModel = ViewModelProvider(this).get(TicketViewModel::class.java)
        viewModel.repository = ticketRepository
        // One TicketObserver instance serves three LiveData sources, while codeInput gets the
        // error-clearing observer instead.
        val inputObserver = TicketObserver(this, 0)
        val errorClearingObserver = ErrorClearingObserver(this, view, 1)

        with(viewModel) {
            // Observers are tied to the view lifecycle, so they are removed when the view is
            // destroyed and are not registered twice if it is recreated.
            numberInput.observe(viewLifecycleOwner, inputObserver)
            secondaryInput.observe(viewLifecycleOwner, inputObserver)
            codeInput.observe(viewLifecycleOwner, errorClearingObserver)
            nameInput.observe(viewLifecycleOwner, inputObserver)

        }

        val submitButton = view.findViewById<BlueButton>(R.id.submitBtn)
        submitButton.setOnClickListener(
            SubmitClickListener(activity, this, owner, 1)
        )

        // A separate touch target is explicitly enabled and gets a ButtonClickListener that holds
        // a reference to the visible submit button.
        val submitButtonTouch = view.findViewById<View>(R.id.submitTouchBtn)
        submitButtonTouch.isEnabled = true
        submitButtonTouch.setOnClickListener(ButtonClickListener(submitButton, 1))


        val nameInput = view.findViewById<EditText>(R.id.edit_text_name)
        val nameLabel = view.findViewById<TextView>(R.id.hint_name)

        // Only afterTextChanged does work, so the label state is checked once the edit has been
        // applied.
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateHintVisibility(this@TicketFragment, nameInput, nameLabel) }
        })
        nameInput.onFocusChangeListener = TextViewFocusListener(nameLabel, this, 1)

        // Gets three listeners: the label watcher, a phone formatter, and the layout focus
        // listener attached further down.
        val contactInput = view.findViewById<EditText>(R.id.editTextPhone)
        val contactLabel = view.findViewById<TextView>(R.id.hint_phone)

        contactInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateHintVisibility(this@TicketFragment, contactInput, contactLabel) }
        })
        // The formatter rewrites the Editable, which notifies the watchers again, so the label
        // check can run more than once per keystroke.
        contactInput.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        val locationInput = view.findViewById<EditText>(R.id.editTextCoordinates)
        val locationLabel = view.findViewById<TextView>(R.id.hint_coordinates)
        locationInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateHintVisibility(this@TicketFragment, locationInput, locationLabel) }
        })
        // Uses a color-based focus listener, unlike the name field.
        locationInput.onFocusChangeListener = TextViewFocusColorListener(locationLabel, this, 1)

        val contactLayout = view.findViewById<CustomTextInputLayout>(R.id.phoneInputLayout)
        // A view holds a single OnFocusChangeListener, so this assignment is the only focus
        // handling the contact field has.
        contactInput.onFocusChangeListener = InputLayoutFocusListener(contactLayout, this, contactLabel, 1)
        // The keyboard action is handled only on the location field, the last input wired here.
        locationInput.setOnEditorActionListener(ImeActionListener())



        Log.w("request", " onActivityCreated end")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent is passed only for layout parameters and is not attached to, since the
        // fragment manager adds the returned view itself.
        binding = DropdownFormBinding.inflate(inflater, container, false)
        val view: View = binding.root
        // Data binding follows the fragment view's lifecycle here.
        binding.setLifecycleOwner(viewLifecycleOwner)
        // Giving the binding the ViewModel lets layout expressions read and write its LiveData,
        // and this works because a lifecycle owner was set just above.
        binding.setViewModel(ViewModelProvider(this).get(TicketViewModel::class.java))
        return view
    }

}
