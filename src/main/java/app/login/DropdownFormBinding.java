package app.login;

import ticket.ui.TicketViewModel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;

import ru.talvomex.mmrs.R;
import ru.talvomex.mmrs.view.BlueButton;

/**
 * Holds the same kinds of views as LoginFormBinding but takes a TicketViewModel, and its
 * constructor order differs: dropdown first, then the status layouts in the order error, sending,
 * success, undefined. Here emailInput is the TextInputEditText, where LoginFormBinding uses that
 * type for phoneInput.
 */
public abstract class DropdownFormBinding extends ViewDataBinding {
    public final AutoCompleteTextView dropdownInput;
    public final TextInputEditText emailInput;
    public final EditText passwordInput;
    public final EditText phoneInput;
    public final LinearLayout errorStatusLayout;
    public final LinearLayout sendingStatusLayout;
    public final LinearLayout successStatusLayout;
    public final LinearLayout undefinedStatusLayout;
    public final BlueButton submitButton;
    public TicketViewModel viewModel;
    public DropdownFormBinding(View root, AutoCompleteTextView dropdownInput, TextInputEditText emailInput, EditText passwordInput, EditText phoneInput, LinearLayout errorStatusLayout, LinearLayout sendingStatusLayout, LinearLayout successStatusLayout, LinearLayout undefinedStatusLayout, BlueButton submitButton) {
        // Passes the same 5 that LoginFormBinding passes.
        super(null, root, 5);
        this.dropdownInput = dropdownInput;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.phoneInput = phoneInput;
        this.errorStatusLayout = errorStatusLayout;
        this.sendingStatusLayout = sendingStatusLayout;
        this.successStatusLayout = successStatusLayout;
        this.undefinedStatusLayout = undefinedStatusLayout;
        this.submitButton = submitButton;
    }

    public abstract void setViewModel(TicketViewModel viewModel);

    public static DropdownFormBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DropdownFormBindingImpl(inflater.inflate(R.layout.dropdown_form, root, attachToRoot));
    }

}
