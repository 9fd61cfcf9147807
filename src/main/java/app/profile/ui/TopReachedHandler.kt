package app.profile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileAdapter
import ru.talvomex.mmrs.vibrate

/**
 * Колбэк достижения вершины ленты.
 *
 * Когда `RecyclerView` нельзя прокрутить выше
 * (`canScrollVertically(-1) == false`), переключаем режим на `-1`,
 * вызываем `initSections()` адаптера, запрашиваем профиль по `companyId`
 * и вызываем `vibrateShort()`.
 */
internal class TopReachedHandler(
    private val recyclerView: RecyclerView,
    private val activity: ProfileActivity,
) : (View) -> Unit {

    override fun invoke(view: View) {
        // False from canScrollVertically(-1) means the list cannot move up, i.e. it is at its top.
        val canScrollUp = recyclerView.canScrollVertically(-1)
        recyclerView.canScrollVertically(1)
        if (!canScrollUp) {
            // Достигли самого верха ленты.
            activity.mode = -1
            (recyclerView.adapter as? ProfileAdapter)?.initSections()
            // Mode -1 is set first so the load handler shows, then hides, profile_loading for this
            // reload.
            activity.profileAPI.run(
                params = listOf("id" to activity.companyId.toString()),
            )
            activity.vibrate(50L)
        }
    }
}
