/*
 * Keeps the ticket form's views and a TicketViewModel in step through the data-binding runtime.
 * Setting the view model, or a change in any registered LiveData, marks the binding dirty and
 * requests a rebind. executeBindings then pushes the current values into the views. Typing in one
 * of the four input fields flows back through watcher into the LiveData that field picks for it.
 * The dirty flag is only read and written under the instance lock.
 */
package app.login;

import ticket.ui.RubricStatus;
import ticket.ui.TicketViewModel;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.textfield.TextInputEditText;

import ru.talvomex.mmrs.view.BlueButton;

/**
 * Binds the ticket form (layout dropdown_form, tags binding_1 to binding_10) to TicketViewModel:
 * passwordInput = name (secondaryInput), emailInput = phone (codeInput), dropdownInput = city
 * (nameInput), phoneInput = message (numberInput), errorText = errorMessage; the status layouts
 * follow status and the submit button fieldsValid. Every pass rebinds all values; the watchers are
 * installed on the first pass.
 */
public final class DropdownFormBindingImpl extends DropdownFormBinding {
    public final TextView errorText;
    private boolean watchersInstalled;
    private boolean dirty;

    public DropdownFormBindingImpl(View root) {
        // mapBindings gathers the 11 tagged views of root into an array indexed by tag number;
        // slot 0 is not cast into any field below.
        this(root, mapBindings(null, root, 11, null, null));
    }

    private DropdownFormBindingImpl(View root, Object[] bindings) {
        // The slot order here must match both the parameter order of DropdownFormBinding's
        // constructor and the tag numbers in the layout, or a cast fails with ClassCastException.
        super(root, (AutoCompleteTextView) bindings[4], (TextInputEditText) bindings[3], (EditText) bindings[2], (EditText) bindings[5], (LinearLayout) bindings[8], (LinearLayout) bindings[7], (LinearLayout) bindings[10], (LinearLayout) bindings[1], (BlueButton) bindings[6]);
        this.errorText = (TextView) bindings[9];
        // The binding tags are only needed to find the views, so each found view's tag is reset to
        // null.
        for (Object view : bindings) {
            if (view != null) {
                ((View) view).setTag(null);
            }
        }
        setRootTag(root);
        // Marks the binding dirty so the first pass shows the view model's values, or null text
        // when there is no view model.
        invalidateAll();
    }

    private InverseBindingListener watcher(final TextView view, final int field) {
        return new InverseBindingListener() {
            @Override
            public void onChange() {
                // The view model is read when the text changes, not when the listener is built, so
                // a view model set later still gets the edits; with no view model the edit is
                // dropped.
                MutableLiveData<String> liveData = field(viewModel, field);
                if (liveData != null) {
                    liveData.setValue(TextViewBindingAdapter.getTextString(view));
                }
            }
        };
    }

    /**
     * Field 0 name, 1 phone, 2 city, 3 message, 4 error text; null without a view model.
     */
    private static MutableLiveData<String> field(TicketViewModel viewModel, int field) {
        if (viewModel == null) {
            return null;
        }
        switch (field) {
            case 0: return viewModel.getSecondaryInput();
            case 1: return viewModel.getCodeInput();
            case 2: return viewModel.getNameInput();
            case 3: return viewModel.getNumberInput();
            // Any index other than 0 to 3 falls through here, so index 4 and any out-of-range
            // index both give the error message.
            default: return viewModel.getErrorMessage();
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the values are read, so a change that arrives during this pass marks
            // the binding dirty again and brings another pass.
            dirty = false;
        }
        TicketViewModel viewModel = this.viewModel;
        TextView[] views = {passwordInput, emailInput, dropdownInput, phoneInput, errorText};
        for (int i = 0; i < views.length; i++) {
            MutableLiveData<String> liveData = field(viewModel, i);
            // Registers the LiveData under local id i so its changes reach onFieldChange; a null
            // LiveData drops the registration for that id.
            updateLiveDataRegistration(i, liveData);
            if (views[i] != null) {
                // TextViewBindingAdapter.setText leaves the view alone when the text is unchanged,
                // so a value that came from this view's own watcher does not reset its cursor.
                TextViewBindingAdapter.setText(views[i], liveData != null ? liveData.getValue() : null);
            }
        }
        // Installed once only; each watcher resolves its LiveData when the text changes, so a new
        // view model needs no new watchers.
        if (!watchersInstalled) {
            watchersInstalled = true;
            // Only the first four views take input; errorText at index 4 is display only and gets
            // no watcher.
            for (int i = 0; i < 4; i++) {
                TextViewBindingAdapter.setTextWatcher(views[i], null, null, null, watcher(views[i], i));
            }
        }
        // With no view model the status is null, so all four status layouts are hidden and the
        // submit button is disabled.
        RubricStatus status = viewModel != null ? viewModel.getStatus() : null;
        undefinedStatusLayout.setVisibility(status == RubricStatus.UNDEFINED ? View.VISIBLE : View.GONE);
        sendingStatusLayout.setVisibility(status == RubricStatus.SENDING ? View.VISIBLE : View.GONE);
        errorStatusLayout.setVisibility(status == RubricStatus.ERROR ? View.VISIBLE : View.GONE);
        successStatusLayout.setVisibility(status == RubricStatus.SUCCESS ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(viewModel != null && viewModel.getFieldsValid());
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            dirty = true;
        }
        // Returning true tells the runtime the change matters, so a rebind is requested for any
        // registered LiveData.
        return true;
    }

    @Override
    public void setViewModel(TicketViewModel viewModel) {
        this.viewModel = viewModel;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any TicketViewModel is accepted whatever the variableId; any other value returns false,
        // so the caller knows this binding does not take that variable.
        if (variable instanceof TicketViewModel) {
            setViewModel((TicketViewModel) variable);
            return true;
        }
        return false;
    }
}
