package app.login;

import photographers.listeners.ReportAProblemViewModel;

import ticket.ui.RubricStatus;

import androidx.databinding.adapters.TextViewBindingAdapter;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputEditText;

import ru.talvomex.katalog.photographers.ticket.CustomTextInputLayout;
import ru.talvomex.mmrs.R;
import ru.talvomex.mmrs.view.BlueButton;

/**
 * Dirty bits: 1 email, 2 name, 4 phone, 8 city, 16 message, 32 view model replaced, 64 full
 * invalidation. Each value is re-read when its own bit, 32 or 64 is set; for example, the email
 * mask is 97 = 64 + 32 + 1.
 */
public final class LoginFormBindingImpl extends LoginFormBinding {
    /**
     * Views with an ID but no binding expression sit at indices 11 to 16, after the tagged views
     * at 0 to 10.
     */
    public static final SparseIntArray viewIdIndexMap = new SparseIntArray();
    public final AutoCompleteTextView dropdownInput;
    public final TextView statusText;
    public final InverseBindingListener phoneWatcher;
    public final InverseBindingListener dropdownWatcher;
    public final InverseBindingListener emailWatcher;
    public final InverseBindingListener passwordWatcher;
    public long dirtyFlags;

    static {
        viewIdIndexMap.put(R.id.phone_placeholder, 11);
        viewIdIndexMap.put(R.id.dropdown_placeholder, 12);
        viewIdIndexMap.put(R.id.email_placeholder, 13);
        viewIdIndexMap.put(R.id.password_placeholder, 14);
        viewIdIndexMap.put(R.id.spacer, 15);
        viewIdIndexMap.put(R.id.button_divider, 16);
    }

    public LoginFormBindingImpl(View root) {
        this(root, mapBindings(root));
    }

    private LoginFormBindingImpl(View root, Object[] bindings) {
        // These indices must match the layout's view order. A view of another type at an index
        // throws ClassCastException here.
        super(root, (TextInputEditText) bindings[4], (EditText) bindings[2], (EditText) bindings[3], (LinearLayout) bindings[1], (LinearLayout) bindings[8], (LinearLayout) bindings[7], (LinearLayout) bindings[10], (BlueButton) bindings[6]);
        // Each watcher copies edited text back into the view model's LiveData. It reads the
        // viewModel field at change time, so replacing the view model needs no new watcher. A null
        // view model or LiveData drops the edit.
        this.phoneWatcher = new InverseBindingListener() {
            @Override
            public final void onChange() {
                String callbackArg0 = TextViewBindingAdapter.getTextString(phoneInput);
                ReportAProblemViewModel viewModel = LoginFormBindingImpl.this.viewModel;
                if (viewModel != null) {
                    MutableLiveData<String> v = viewModel.phone;
                    if (v != null) {
                        v.setValue(callbackArg0);
                    }
                }
            }
        };
        this.dropdownWatcher = new InverseBindingListener() {
            @Override
            public final void onChange() {
                String callbackArg0 = TextViewBindingAdapter.getTextString(LoginFormBindingImpl.this.dropdownInput);
                ReportAProblemViewModel viewModel = LoginFormBindingImpl.this.viewModel;
                if (viewModel != null) {
                    MutableLiveData<String> v = viewModel.city;
                    if (v != null) {
                        v.setValue(callbackArg0);
                    }
                }
            }
        };
        this.emailWatcher = new InverseBindingListener() {
            @Override
            public final void onChange() {
                String callbackArg0 = TextViewBindingAdapter.getTextString(emailInput);
                ReportAProblemViewModel viewModel = LoginFormBindingImpl.this.viewModel;
                if (viewModel != null) {
                    MutableLiveData<String> v = viewModel.email;
                    if (v != null) {
                        v.setValue(callbackArg0);
                    }
                }
            }
        };
        this.passwordWatcher = new InverseBindingListener() {
            @Override
            public final void onChange() {
                String callbackArg0 = TextViewBindingAdapter.getTextString(passwordInput);
                ReportAProblemViewModel viewModel = LoginFormBindingImpl.this.viewModel;
                if (viewModel != null) {
                    // The password field's text is written into name, the same value
                    // executeBindings shows in passwordInput.
                    MutableLiveData<String> v = viewModel.name;
                    if (v != null) {
                        v.setValue(callbackArg0);
                    }
                }
            }
        };
        this.dirtyFlags = -1L;
        TextView passwordPlaceholder = (TextView) bindings[14];
        CustomTextInputLayout emailPlaceholder = (CustomTextInputLayout) bindings[13];
        TextView phonePlaceholder = (TextView) bindings[11];
        TextView dropdownPlaceholder = (TextView) bindings[12];
        TextView spacer = (TextView) bindings[15];
        BlueButton buttonDivider = (BlueButton) bindings[16];
        // The tags only served to locate views during mapping, so they are cleared afterwards.
        phoneInput.setTag(null);
        ((FrameLayout) bindings[0]).setTag(null);
        AutoCompleteTextView dropdownInput = (AutoCompleteTextView) bindings[5];
        this.dropdownInput = dropdownInput;
        dropdownInput.setTag(null);
        TextView statusText = (TextView) bindings[9];
        this.statusText = statusText;
        statusText.setTag(null);
        emailInput.setTag(null);
        passwordInput.setTag(null);
        undefinedStatusLayout.setTag(null);
        errorStatusLayout.setTag(null);
        sendingStatusLayout.setTag(null);
        successStatusLayout.setTag(null);
        submitButton.setTag(null);
        root.setTag(2131361956, this);
        // Sets the flags to 64, which every mask includes, so the first pass binds all values and
        // installs the text watchers.
        invalidateAll();
    }

    private static Object[] mapBindings(View root) {
        // 17 slots cover indices 0 to 16 read in the constructor.
        return mapBindings(null, root, 17, null, viewIdIndexMap);
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        String phoneValue = null;
        boolean submitButtonEnabled = false;
        String statusTextValue = null;
        int sendingVisible = 0;
        String dropdownValue = null;
        String emailValue = null;
        int successVisible = 0;
        int errorVisible = 0;
        int undefinedVisible = 0;
        String nameValue = null;
        // Flags are read and cleared under the lock, so a change during the bind sets fresh bits
        // and causes another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        ReportAProblemViewModel viewModel = this.viewModel;
        // 127 covers bits 1 through 64; if none is set, no value is read.
        if ((dirtyFlags & 127) != 0) {
            if ((dirtyFlags & 97) != 0) {
                MutableLiveData<String> email = null;
                if (viewModel != null) {
                    email = viewModel.email;
                }
                MutableLiveData<String> emailValue2 = email;
                // Moves the observer to the current view model's LiveData, or drops it when that
                // is null. Local ID 0 must match the branch in onFieldChange.
                updateLiveDataRegistration(0, emailValue2);
                if (emailValue2 != null) {
                    emailValue = emailValue2.getValue();
                }
            }
            if ((dirtyFlags & 98) != 0) {
                MutableLiveData<String> name = null;
                if (viewModel != null) {
                    name = viewModel.name;
                }
                MutableLiveData<String> nameValue2 = name;
                updateLiveDataRegistration(1, nameValue2);
                if (nameValue2 != null) {
                    nameValue = nameValue2.getValue();
                }
            }
            if ((dirtyFlags & 100) != 0) {
                MutableLiveData<String> phone = null;
                if (viewModel != null) {
                    phone = viewModel.phone;
                }
                MutableLiveData<String> phoneValue2 = phone;
                updateLiveDataRegistration(2, phoneValue2);
                if (phoneValue2 != null) {
                    phoneValue = phoneValue2.getValue();
                }
            }
            // status and sendEnabled are plain fields, not observed, so they refresh only when the
            // view model is replaced or everything is invalidated. A null view model hides all
            // four layouts and disables the button.
            if ((dirtyFlags & 96) != 0) {
                RubricStatus status = null;
                if (viewModel != null) {
                    status = viewModel.status;
                    submitButtonEnabled = viewModel.sendEnabled;
                }
                boolean error = status == RubricStatus.ERROR;
                boolean success = status == RubricStatus.SUCCESS;
                boolean sending = status == RubricStatus.SENDING;
                boolean undefined = status == RubricStatus.UNDEFINED;
                if ((dirtyFlags & 96) != 0) {
                    if (error) {
                        dirtyFlags |= 16384L;
                    } else {
                        dirtyFlags |= 8192L;
                    }
                }
                if ((dirtyFlags & 96) != 0) {
                    if (success) {
                        dirtyFlags |= 256L;
                    } else {
                        dirtyFlags |= 128L;
                    }
                }
                if ((dirtyFlags & 96) != 0) {
                    if (sending) {
                        dirtyFlags |= 1024L;
                    } else {
                        dirtyFlags |= 512L;
                    }
                }
                if ((dirtyFlags & 96) != 0) {
                    if (undefined) {
                        dirtyFlags |= 4096L;
                    } else {
                        dirtyFlags |= 2048L;
                    }
                }
                // At most one status layout is visible. A null status hides all of them.
                errorVisible = error ? View.VISIBLE : View.GONE;
                boolean isSending = sending;
                sendingVisible = isSending ? View.VISIBLE : View.GONE;
                boolean undefined2 = undefined;
                undefinedVisible = undefined2 ? View.VISIBLE : View.GONE;
                boolean isSuccess = success;
                successVisible = isSuccess ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 104) != 0) {
                MutableLiveData<String> city = null;
                if (viewModel != null) {
                    city = viewModel.city;
                }
                MutableLiveData<String> dropdownValue2 = city;
                updateLiveDataRegistration(3, dropdownValue2);
                if (dropdownValue2 != null) {
                    dropdownValue = dropdownValue2.getValue();
                }
            }
            if ((dirtyFlags & 112) != 0) {
                MutableLiveData<String> message = null;
                if (viewModel != null) {
                    message = viewModel.message;
                }
                MutableLiveData<String> statusTextValue2 = message;
                updateLiveDataRegistration(4, statusTextValue2);
                if (statusTextValue2 != null) {
                    statusTextValue = statusTextValue2.getValue();
                }
            }
        }
        if ((dirtyFlags & 100) != 0) {
            TextViewBindingAdapter.setText(phoneInput, phoneValue);
        }
        // Watchers are installed only on full invalidation, not when the view model changes.
        if ((dirtyFlags & 64) != 0) {
            TextViewBindingAdapter.setTextWatcher(phoneInput, null, null, null, phoneWatcher);
            TextViewBindingAdapter.setTextWatcher(dropdownInput, null, null, null, dropdownWatcher);
            TextViewBindingAdapter.setTextWatcher(emailInput, null, null, null, emailWatcher);
            TextViewBindingAdapter.setTextWatcher(passwordInput, null, null, null, passwordWatcher);
        }
        if ((dirtyFlags & 104) != 0) {
            TextViewBindingAdapter.setText(dropdownInput, dropdownValue);
        }
        if ((dirtyFlags & 112) != 0) {
            TextViewBindingAdapter.setText(statusText, statusTextValue);
        }
        if ((dirtyFlags & 97) != 0) {
            TextViewBindingAdapter.setText(emailInput, emailValue);
        }
        if ((dirtyFlags & 98) != 0) {
            // passwordInput shows the view model's name.
            TextViewBindingAdapter.setText(passwordInput, nameValue);
        }
        if ((dirtyFlags & 96) != 0) {
            undefinedStatusLayout.setVisibility(undefinedVisible);
            errorStatusLayout.setVisibility(errorVisible);
            sendingStatusLayout.setVisibility(sendingVisible);
            successStatusLayout.setVisibility(successVisible);
            submitButton.setEnabled(submitButtonEnabled);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    /**
     * Replaces pending bits with 64 instead of OR-ing them. Nothing is lost, because 64 is in
     * every mask.
     */
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 64L;
        }
        requestRebind();
    }

    /**
     * Maps local IDs 0 email, 1 name, 2 phone, 3 city and 4 message to their dirty bits. Only
     * fieldId 0, a whole-value change, marks the binding dirty, and returning true asks for a
     * rebind.
     */
    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId == 0) {
            MutableLiveData liveData = (MutableLiveData) object;
            return onEmailChanged(fieldId);
        }
        if (localFieldId == 1) {
            MutableLiveData liveData = (MutableLiveData) object;
            return onPasswordChanged(fieldId);
        }
        if (localFieldId == 2) {
            MutableLiveData liveData = (MutableLiveData) object;
            return onPhoneChanged(fieldId);
        }
        if (localFieldId == 3) {
            MutableLiveData liveData = (MutableLiveData) object;
            return onDropdownChanged(fieldId);
        }
        if (localFieldId == 4) {
            MutableLiveData liveData = (MutableLiveData) object;
            if (fieldId == 0) {
                synchronized (this) {
                    this.dirtyFlags |= 16;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void setViewModel(ReportAProblemViewModel viewModel) {
        // The field is assigned before the dirty bit is set, so the triggered bind already sees
        // the new model.
        this.viewModel = viewModel;
        synchronized (this) {
            this.dirtyFlags |= 32;
        }
        notifyChange();
        requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        if (variable instanceof ReportAProblemViewModel) {
            setViewModel((ReportAProblemViewModel) variable);
            return true;
        }
        return false;
    }

    /**
     * fieldId 0 means the observed LiveData value changed. Other IDs are ignored and return false.
     */
    public final boolean onEmailChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        }
        return false;
    }

    public final boolean onPasswordChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    public final boolean onPhoneChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    public final boolean onDropdownChanged(int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        }
        return false;
    }
}
