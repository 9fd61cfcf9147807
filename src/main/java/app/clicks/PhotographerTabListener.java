/*
 * Tab configuration strategy that leaves every tab as it was created. It reads
 * PhotographerSheetFragment.DEFAULT_POSITION into a local but sets no text, icon or other tab
 * state.
 */
package app.clicks;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import ru.talvomex.katalog.photographers.PhotographerSheetFragment;

public final class PhotographerTabListener implements TabLayoutMediator.TabConfigurationStrategy {

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        int TAB_INFO = PhotographerSheetFragment.DEFAULT_POSITION;
        // no action needed
    }
}
