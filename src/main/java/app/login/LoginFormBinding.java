package app.login;

import photographers.listeners.ReportAProblemViewModel;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;

import ru.talvomex.mmrs.view.BlueButton;

/**
 * Holds the form's bound views. The view model may be null; the implementation checks for this
 * before every read.
 */
public abstract class LoginFormBinding extends ViewDataBinding {
    public final TextInputEditText phoneInput;
    public final EditText emailInput;
    /**
     * This field is two-way bound to the view model's name value, not to a password.
     */
    public final EditText passwordInput;
    public final LinearLayout undefinedStatusLayout;
    public final LinearLayout errorStatusLayout;
    public final LinearLayout sendingStatusLayout;
    public final LinearLayout successStatusLayout;
    public final BlueButton submitButton;
    public ReportAProblemViewModel viewModel;
    public LoginFormBinding(View root, TextInputEditText phoneInput, EditText emailInput, EditText passwordInput, LinearLayout undefinedStatusLayout, LinearLayout errorStatusLayout, LinearLayout sendingStatusLayout, LinearLayout successStatusLayout, BlueButton submitButton) {
        // 5 matches the five LiveData fields the implementation observes, local IDs 0 to 4.
        super(null, root, 5);
        this.phoneInput = phoneInput;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.undefinedStatusLayout = undefinedStatusLayout;
        this.errorStatusLayout = errorStatusLayout;
        this.sendingStatusLayout = sendingStatusLayout;
        this.successStatusLayout = successStatusLayout;
        this.submitButton = submitButton;
    }

    /**
     * Implementations must mark the view model dirty and request a rebind, as LoginFormBindingImpl
     * does.
     */
    public abstract void setViewModel(ReportAProblemViewModel viewModel);

}
