/*
 * Lists company profiles page by page in a RecyclerView. onCreate sets up shared-element
 * transitions, the footer, signal observers and an optional participate banner, then creates a
 * CompanyProfileCache whose result LiveData feeds ProfilesLoadingLambda. It finally decodes a
 * profile page passed as the String extra "profiles". showProfile merges a page into the
 * ProfilesAdapter's recent list, treating its first entry as the lowest page and its last as the
 * highest, by appending, prepending or replacing. It then scrolls back so the rows that were on
 * screen stay in place. onDestroy drops the image loader's memory cache.
 */
package ru.talvomex.mmrs.profiles

import app.activation.AppConstants
import app.activation.BuildType
import android.app.SharedElementCallback
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import api.model.ImageLoader
import app.profiles.BaseApi
import app.profiles.CompanyProfileCache
import app.profiles.JsonHolder
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.loadLongVar
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.Menu
import ru.talvomex.mmrs.initUIFooter
import app.profile.ui.ActionObserver
import app.profile.ui.ContactClickListener
import app.profile.ui.ClickHandler2
import app.profile.ui.ProfileChangeObserver
import app.profile.ui.ProfilesAdapter
import app.profile.ui.ProfilesLoadingLambda
import app.profile.ui.ProfilesScrollListener

class ProfilesActivity : BaseActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var profilesAPI: CompanyProfileCache
    var pageIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // enable activity transition animations
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        setExitSharedElementCallback(object : SharedElementCallback() {})
        // Shared elements are drawn in their own view hierarchy rather than in the window overlay.
        window.setSharedElementsUseOverlay(false)

        // The window feature request comes before super.onCreate and setContentView, because
        // Android only accepts feature requests before the content is set.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profiles)
        initUIFooter(arrayOf(Menu.CONTACTS))
        AppConstants.PROFILE_SIGNAL.weakObserve(this, ActionObserver(4, this))
        AppConstants.PROFILE_ERROR_SIGNAL.weakObserve(this, ProfileChangeObserver(3, this))

        findViewById<ViewGroup>(R.id.participate)?.let { participate ->
            // hide the participate link for a year after it was closed
            val now = System.currentTimeMillis()
            val lastTimeOn = "business_closed".loadLongVar(now)
            val diff = now - lastTimeOn
            // 31536000000 ms is 365 × 24 × 3600 × 1000, that is 365 days. A stored time later than
            // now gives a negative diff, so the banner shows again.
            if (diff > 0 && diff < 31536000000L) {
                participate.visibility = View.GONE
            } else {
                // The analytics event is sent only from release builds.
                if (QrActivator.buildType == BuildType.RELEASE) {
                    val deviceId = this.getAppDeviceId()
                    "show_push_cooperation".reportEvent(mapOf(Pair("Device_ID", deviceId)))
                }
                // Click handlers are attached only when the banner stays visible.
                participate.setOnClickListener(ClickHandler2(3, this))
                val contacts = findViewById<View>(R.id.contacts)
                contacts?.setOnClickListener(ContactClickListener(this, 2, participate))
            }
        }

        val api = CompanyProfileCache(this).also { profilesAPI = it }
        val loadingLambda = ProfilesLoadingLambda(this)
        // Observing with the activity as lifecycle owner stops updates once the activity is
        // destroyed.
        api.result.observe(this) { loadingLambda(it) }

        val profilesAPI2 = this.profilesAPI

        val extras = getIntent().extras
        val extraString = extras?.get("profiles")
        // Only a String extra is used; an extra of any other type is treated as absent.
        val profile = if (extraString is String) extraString else null
        var profileResponse: ProfileDataResponse? = null

        if (null != profile) {
            try {
                val json = JsonHolder.json
                // Unicode escapes in the extra are unescaped before the JSON is decoded.
                val profileString = profile?.let { BaseApi.unescapeUnicode(it) }
                profileResponse = profileString?.let {
                    json.decodeFromString(ProfileDataResponse.Companion.serializer(), it)
                }
            } catch (error: Exception) {
                // malformed profile data is ignored
            }
        }

        if (null != profileResponse) {
            // When the extra is missing or cannot be decoded, showProfile is not called here and
            // the list gets no adapter at this point.
            this.showProfile(profileResponse)
        }

        // The scroll listener is added after any initial page is shown.
        findViewById<RecyclerView>(R.id.list)?.addOnScrollListener(ProfilesScrollListener(this))
        if (QrActivator.buildType == BuildType.RELEASE) {
            val deviceId = this.getAppDeviceId()
            "show_list_profiles".reportEvent(mapOf(Pair("Device_ID", deviceId)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Exceptions while freeing the cache are logged and swallowed, so they cannot break
            // activity teardown.
            ImageLoader.freeRAMCache()
        } catch (e: Exception) {
            Log.e("CameraAR-il", "ImageLoader.freeRAMCache $e")
        }
    }

    fun showProfile(profile: ProfileDataResponse) {
        // Returns silently when the layout has no list view.
        val recyclerView = this.findViewById<RecyclerView?>(R.id.list) ?: return
        var firstVisibleIndex = 0
        var topOffset = 0
        val layoutManager = recyclerView.layoutManager
        val linearLayoutManager = if (layoutManager is LinearLayoutManager) {
            layoutManager
        } else {
            null
        }
        if (linearLayoutManager != null) {
            // Saves the first completely visible row and its top y so that row can be put back
            // after the adapter changes. When no row is completely visible, the index becomes -1.
            val firstVisibleItem = linearLayoutManager.findViewByPosition(
                linearLayoutManager.findFirstCompletelyVisibleItemPosition()
            )
            firstVisibleIndex = firstVisibleItem?.let { linearLayoutManager.getPosition(it) } ?: -1
            val localFirstVisibleView = linearLayoutManager.findViewByPosition(firstVisibleIndex)
            if (null != localFirstVisibleView) {
                topOffset = localFirstVisibleView.y.toInt()
            }
        }

        val adapter = recyclerView.adapter
        val profilesAdapter = if (adapter is ProfilesAdapter) adapter else null

        if (null != profilesAdapter) {
            // A page number of null counts as 0. With an empty recent list, both the minimum and
            // the maximum are 0, so the first page takes the append branch.
            val position = profile.page ?: 0
            val recent = profilesAdapter.recent
            val recentHead: ProfileDataResponse? = recent.firstOrNull()
            val minPosition = recentHead?.page ?: 0
            val recentLast: ProfileDataResponse? = recent.lastOrNull()
            val maxPosition = recentLast?.page ?: 0
            val recentCount = recent.size

            // A page at or past the highest held page is appended through addItem.
            if (position >= maxPosition) {
                ProfilesAdapter.addItem(profilesAdapter, profile)

                // When addItem did not grow recent, the saved index moves back by the new page's
                // profile count. For example, index 25 with a 10-profile page becomes 15.
                if (recentCount >= recent.size) {
                    val profiles = profile.profiles
                    val profilesSize = profiles?.size ?: 0
                    firstVisibleIndex -= profilesSize
                }
            } else if (position <= minPosition) {
                // A page at or before the lowest one is put at the head, and the list is trimmed
                // from the tail. For example, pages [2,3,4] plus page 1 give [1,2,3,4] and then
                // [1,2,3].
                recent.add(0, profile)
                profilesAdapter.latest = profile
                // cap list size to maxRecent
                val maxRecent = 3
                while (recent.size > maxRecent) {
                    recent.removeLast()
                }
                profilesAdapter.flattenItems()
                val profiles = profile.profiles
                val profilesSize = profiles?.size ?: 0
                // Rows were inserted above the saved row, so its index moves forward. For example,
                // index 5 plus a 10-profile page gives 15.
                firstVisibleIndex += profilesSize
            } else {
                // This branch needs min < page < max, so recent has at least two entries. The page
                // number is taken relative to the first held page and clamped to the list.
                val index = 0.coerceAtLeast(
                    recent.size.minus(1).coerceAtMost(position - minPosition)
                )
                // For example, with held pages [4,5,6], page 5 gives index 5 − 4 = 1, which
                // replaces the middle entry.
                recent[index] = profile
                profilesAdapter.latest = profile
                profilesAdapter.flattenItems()
            }
        }

        val layoutManager2 = recyclerView.layoutManager
        val manager = (layoutManager2 as? LinearLayoutManager)?.let { linearLayoutManager2 ->
            if (firstVisibleIndex > 0) {
                linearLayoutManager2.scrollToPositionWithOffset(firstVisibleIndex, topOffset)
            }
            linearLayoutManager2
        }

        if (profilesAdapter != null) {
            // The existing adapter is set again so the list rebinds after recent was changed in
            // place.
            recyclerView.adapter = profilesAdapter
        } else {
            // The first page builds a new adapter with empty item and page lists, then adds the
            // page through addItem.
            recyclerView.adapter = ProfilesAdapter().apply {
                latest = profile
                items = ArrayList()
                recent = ArrayList<ProfileDataResponse>().apply { this.clear() }
                ProfilesAdapter.addItem(this, profile)
            }
        }
        // force rerender
        recyclerView.layoutManager = manager ?: LinearLayoutManager(this)
    }
}
