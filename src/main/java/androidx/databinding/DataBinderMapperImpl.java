/*
 * Maps layout ids and layout tags to the two binding classes, for login_form and dropdown_form;
 * everything else gets null, or 0 for tags.
 */
package androidx.databinding;

import android.view.View;

import app.login.DropdownFormBindingImpl;
import app.login.LoginFormBindingImpl;
import ru.talvomex.mmrs.R;

/**
 * The app's data-binding mapper (the class the data-binding compiler would generate): it creates
 * the hand-written binding of each data-binding layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.login_form) {
            return new LoginFormBindingImpl(view);
        }
        if (layoutId == R.layout.dropdown_form) {
            return new DropdownFormBindingImpl(view);
        }
        return null;
    }

    /**
     * Bindings spread over several root views are never created here.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The tag is the layout's name with a "_0" suffix, such as layout/login_form_0; an unknown
        // tag yields 0.
        if ("layout/login_form_0".equals(tag)) {
            return R.layout.login_form;
        }
        if ("layout/dropdown_form_0".equals(tag)) {
            return R.layout.dropdown_form;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
