package app.clicks;

import com.google.android.material.tabs.TabLayout;

import ru.talvomex.katalog.photographers.PhotographerSheetFragment;

public final class PhotographerTabListener implements com.google.android.material.tabs.d_2.b_2 {

    @Override
    public void a(TabLayout.g_2 tab) {
        // A tab event passed here changes no state.
        int TAB_INFO = PhotographerSheetFragment.DEFAULT_POSITION;
        // no action needed
    }
}
