/*
 * Each profile load response is handled in two phases, keyed on bit 0 of internalStatus. While
 * that bit is clear, the indicator chosen by the activity's mode is shown. Once it is set, hiding
 * is scheduled, and the response either raises an error dialog or becomes six header rows. The
 * handler reads and writes the activity's shared mode and profileData. The delayed reset of mode
 * is launched before the error check, so it runs on both outcomes.
 */
package app.profile.ui

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.profiles.ProfileAdapterItem
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileAdapter
import ru.talvomex.mmrs.profiles.ProfileAdapterItemsPack

/**
 * Колбэк результата загрузки профиля. Пока загрузка не завершена — показывает
 * индикатор; затем прячет его, показывает alert при ошибке или раскладывает
 * [ProfileDataResponse] в [ProfileAdapterItemsPack] с секцией
 * [ProfileAdapter.SectionType.HEADER].
 */
internal class ProfileLoadHandler(
    private val activity: ProfileActivity,
) : (ProfileDataResponse) -> Unit {

    /**
     * A null status counts as 0 and is treated as still loading; status 3 gives 3 and 1 = 1, so it
     * goes on to the result handling.
     */
    override fun invoke(response: ProfileDataResponse) {
        // Бит 0 статуса сброшен — загрузка ещё идёт, показываем индикатор текущего режима.
        if ((response.internalStatus ?: 0) and 1 == 0) {
            // TopReachedHandler sets mode to -1 before it requests the profile, so that request
            // shows profile_loading.
            if (activity.mode < 0) {
                activity.findViewById<ProgressBar>(R.id.profile_loading)
                    ?.visibility = View.VISIBLE
            } else if (activity.mode > 0) {
                activity.findViewById<ProgressBar>(R.id.profile_loading_next)
                    ?.visibility = View.VISIBLE
            } else {
                activity.findViewById<View>(R.id.profile_loading_mode)
                    ?.visibility = View.VISIBLE
            }
            // Returning here keeps an unfinished response away from the error dialog and from the
            // adapter update.
            return
        }

        // Через секунду скрываем индикатор и сбрасываем режим.
        activity.lifecycleScope.launch {
            // The branch is picked from mode as it stands after the delay, not when the response
            // arrived. The coroutine belongs to the activity's lifecycleScope and is cancelled
            // with it, which leaves the indicator and mode unchanged.
            delay(1000L)
            if (activity.mode < 0) {
                activity.findViewById<ProgressBar>(R.id.profile_loading)
                    ?.visibility = View.GONE
            } else if (activity.mode > 0) {
                activity.findViewById<ProgressBar>(R.id.profile_loading_next)
                    ?.visibility = View.GONE
            } else {
                activity.findViewById<View>(R.id.profile_loading_mode)
                    ?.visibility = View.GONE
            }
            activity.mode = 0
        }

        val error = response.error
        // An empty error string counts as success.
        if (!error.isNullOrEmpty()) {
            DialogManager.showDialog(
                DialogManager(activity), 0,
                title = "Error",
                message = error.toString(),
                callback = EmptyAction.EMPTY,
            )
            // On error, the adapter and profileData stay as they were.
            return
        }

        // Шесть элементов профиля под секцией HEADER.
        val pack = ProfileAdapterItemsPack(0).apply {
            items.clear()
            items.addAll(listOf(
                ProfileAdapterItem(100).apply {
                    // Each row takes the single profile if present, otherwise the first entry of
                    // profiles; if both are null or the list is empty, the row gets null
                    // profileData.
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    productData = null
                },
                ProfileAdapterItem(101).apply {
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    productData = null
                },
                ProfileAdapterItem(105).apply {
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    productData = null
                },
                ProfileAdapterItem(102).apply {
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    productData = null
                },
                ProfileAdapterItem(103).apply {
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    productData = null
                },
                ProfileAdapterItem(107).apply {
                    profileData = response.profile ?: response.profiles?.firstOrNull()
                    // Only the 107 row sets branchRaw.
                    branchRaw = 0
                    productData = null
                },
            ))
            branch = ProfileAdapter.SectionType.HEADER
            // A null pageTotal keeps the pack's current pagesTotal.
            pagesTotal = response.pageTotal ?: pagesTotal
        }
        // Reached only when bit 0 is set and error is null or empty. A profile opened by companyId
        // gets its data here, for the product and review rows added later.
        activity.profileData = activity.profileData ?: pack.items.first().profileData
        activity.updateAdapter(pack)
    }
}
