/*
 * Shows a company profile as a six-column grid of section cards, with tabs that switch the display
 * mode. onCreate wires up the signal observers, the tab holder and a CatalogLoader whose non-null
 * results go to ProfileLoadHandler. It then either builds the cards straight from a "profileItem"
 * JSON extra or requests the profile by the "companyId" extra. updateAdapter is the path that
 * pushes a pack into the RecyclerView. It stamps the pack's time and keeps the scroll position. It
 * appends to an existing ProfileAdapter or creates one, and it creates the grid manager the first
 * time.
 */
package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import app.activation.BuildType
import app.activation.AppConstants
import core.setOnSwipeListener
import app.profiles.CatalogLoader
import app.profiles.ProfileAdapterItem
import app.profiles.ProfileData
import app.profile.ui.ActionObserver
import app.profile.ui.ActivityNavigationObserver
import app.profile.ui.NavigationObserver
import app.profile.ui.ProfileChangeObserver
import app.profile.ui.ProfileLoadHandler
import app.profile.ui.ProfileScrollListener
import app.profile.ui.ProfileViewedCoroutine
import app.profile.ui.TabbedPageHolder
import app.profile.ui.TopReachedHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.Menu
import ru.talvomex.mmrs.initUIFooter
import ru.talvomex.mmrs.profiles.ProfileAdapter.Companion.addItem
import ru.talvomex.mmrs.saveIntVar

class ProfileActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other use. onCreate throws if the tab container view is
     * missing.
     */
    lateinit var modeSelector: TabbedPageHolder

    var profileData: ProfileData? = null
    lateinit var profileAPI: CatalogLoader

    var scrollPosition: Int = 0

    /** Which loading indicator shows: -1 reload from the top, 1 next page, 0 mode switch. */
    var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_profile)

        AppConstants.PROFILE_DATA_RECEIVED.weakObserve(this, ProfileChangeObserver(2, this))

        // подпишемся на на изменение режима отоборажения (товары/услуги/описание и т.д.)
        "EVENT_MODE_CHANGE".weakObserve(this, ActivityNavigationObserver(3, this))
        // Выбор режима отображения через табы (товары/услуги/описание и т.д.)
        modeSelector = findViewById<ViewGroup>(R.id.profile_mode_selector)?.let { container ->
            TabbedPageHolder(container).apply {
                this.container = container
                this.lastTabIndex = -1
            }
        } ?: throw (Exception("ProfileActivity error (no id:profileModeSelector found in the view hierarchy)"))

        // on recreate
        TabbedPageHolder.selectedTab = findViewById<RecyclerView>(R.id.rv_profile)?.run {
            ((this.adapter as? ProfileAdapter)?.section ?: ProfileAdapter.SectionType.PRODUCTS).code
        } ?: 0
        // Draws the tabs before any profile data exists.
        modeSelector.bind(null)

        initUIFooter(arrayOf(Menu.CONTACTS))

        // подпишемся на навигацию
        AppConstants.profileSignal.weakObserve(this, NavigationObserver(this, 2))
        AppConstants.navigationSignal.weakObserve(this, ActionObserver(3, this))

        // настроим наблюдателя
        profileAPI = CatalogLoader(this)
        val loadHandler = ProfileLoadHandler(this)
        // Null load results are ignored.
        profileAPI.result.observe(this) { loadHandler(it ?: return@observe) }


        // разберем параметры, которые могли бы быть переданы
        ProfileData.fromJsonString(intent.extras?.getString("profileItem"))?.let { data ->
            profileData = data

            // строим части карточки и добавляем их на экран
            val reversedDataPack = ProfileAdapterItemsPack(0).apply {
                items.clear()
                items.addAll(
                    listOf(
                        ProfileAdapterItem(100).apply {
                            profileData = data
                            productData = null
                        },
                        ProfileAdapterItem(101).apply {
                            profileData = data
                            productData = null
                        },
                        ProfileAdapterItem(105).apply {
                            profileData = data
                            productData = null
                        },
                        ProfileAdapterItem(102).apply {
                            profileData = data
                            productData = null
                        },
                        ProfileAdapterItem(103).apply {
                            profileData = data
                            productData = null
                        },
                        ProfileAdapterItem(107).apply {
                            profileData = data
                            branchRaw = 0
                            productData = null
                        }
                    )
                )
            }.also {
                // companyId is kept for the view-statistics call at the end of onCreate.
                companyId = data.companyId
            }

            "want_image_position".saveIntVar(intent.extras?.getInt("i", 0) ?: 0)

            updateAdapter(reversedDataPack)

            modeSelector.bind(reversedDataPack.items.firstOrNull())
            saveStringPrefAndCookie("profile_email", data.email ?: "", false)
        }
            ?: intent.extras?.let {
                companyId = it.getInt("companyId")
                profileAPI.run(listOf("id" to "${companyId}"))
            }

        findViewById<RecyclerView>(R.id.rv_profile)?.let { recycler ->
            // set listeners for swipe back
            recycler.setOnSwipeListener(TopReachedHandler(recycler, this))
            recycler.addOnScrollListener(ProfileScrollListener(this))
        }

        if (QrActivator.buildType == BuildType.RELEASE) {
            val from = intent?.extras?.getString("from") ?: "undefined"
            val deviceId = this.getAppDeviceId()
            "show_profile".reportEvent(mapOf(
                    "place" to from,
                    "Device_ID" to deviceId,
                )
            )
        }

        // Launched in a fresh MainScope on IO rather than in lifecycleScope; companyId may still
        // be null here.
        MainScope().launch(Dispatchers.IO) { ProfileViewedCoroutine(companyId).send() }
    }


    var companyId: Int? = null


    /**
     * Update visible data list
     */
    fun updateAdapter(dataPack: ProfileAdapterItemsPack) {
        // Stores the time in seconds as a Double, e.g. a nanoTime of 5_500_000_000 gives 5.5.
        dataPack.time = System.nanoTime() / 1_000_000_000.0
        findViewById<RecyclerView>(R.id.rv_profile)?.let { recyclerView ->
            // get first visible item and restore after update
            var firstVisibleIndex: Int = 0
            var topIndexLater: Int = 0

            (recyclerView.layoutManager as? GridLayoutManager)?.let { manager ->
                firstVisibleIndex = manager.findFirstCompletelyVisibleItemPosition()
                // Records the first fully visible position and its y offset in pixels. With no
                // such view the position is -1, the offset falls back to 0, and the restore below
                // is skipped.
                topIndexLater = manager.findViewByPosition(firstVisibleIndex)?.y?.toInt() ?: 0
            }

            // just add items
            val adapter = (recyclerView.adapter as? ProfileAdapter)?.apply {
                // addItem is the ProfileAdapter companion extension and merges this pack into the
                // existing adapter.
                addItem(dataPack)
            }

            var layoutManager = (recyclerView.layoutManager as? GridLayoutManager)?.also { manager ->
                if (firstVisibleIndex > 0) {
                    // The scroll is restored only for positions above 0; for position 0 the list
                    // stays as it is.
                    manager.scrollToPositionWithOffset(firstVisibleIndex, topIndexLater)
                }
            }

            val dataSize = dataPack.items.size

            Log.w("loadingPhotos", "updateAdaptor() dataPack($dataSize): ${
                dataPack.items.map { it.type }
            }")

            // The first pack creates the adapter and becomes its initial content.
            if (adapter == null) {
                recyclerView.adapter = ProfileAdapter(dataPack)
            }
            // 6-column grid; some item types take half or a third of a row
            if (layoutManager == null) {
                // The span lookup asks the live adapter for each item's view type. Type 106 takes
                // 3 of 6 columns (two per row), types 108 and 1085 take 2 (three per row), and all
                // others take the full row. For example, 106, 106, 108 puts both 106 items on one
                // row and starts a new row with 108.
                layoutManager = GridLayoutManager(this, 6).also { manager ->
                    manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            val kind = recyclerView.adapter?.getItemViewType(position)
                            return when (kind) {
                                106 -> 3
                                1085,
                                108 -> 2
                                else -> 6
                            }
                        }
                    }
                    // A newly created manager starts at the top.
                    manager.scrollToPosition(0)
                }
            }
            recyclerView.layoutManager = layoutManager

            // Only the first page re-binds the tabs to the new first item; later pages leave the
            // tab state alone.
            if (dataPack.page == 0) modeSelector.bind(dataPack.items.firstOrNull())
        }
    }

}
