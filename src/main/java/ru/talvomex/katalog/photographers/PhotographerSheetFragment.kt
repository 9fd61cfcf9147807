/*
 * Shows a bottom sheet that describes a shoot for a photographer, filled from pageData each time
 * the fragment resumes. onResume binds a BottomSheetBehavior to the sheet view and forces it
 * hidden with its content transparent. It then registers a BottomSheetCallback that is given the
 * dialog view and this fragment, and fills a photo ViewPager2 with tabs, the title, the
 * description and a link button. pendingState is set to -1 on resume and to 1 on pause, and pause
 * also hides the sheet. The host activity must implement OnFragmentInteractionListener: onAttach
 * enforces this and onActivityCreated calls it.
 */
package ru.talvomex.katalog.photographers

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import app.clicks.BottomSheetCallback
import app.clicks.LinkClickListener2
import app.clicks.PhotographerImagesAdapter
import app.clicks.PhotographerTabListener

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import photographers.api.ResponseRubricMeta
import ru.talvomex.mmrs.R

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [PhotographerSheetFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */

/**
 * Диалог описания съемки для фотографа
 */
class PhotographerSheetFragment : Fragment() {
    /**
     * Holds the host activity from onAttach until onDetach, and is null outside that window.
     */
    var listener: OnFragmentInteractionListener? = null

    /**
     * Read on each onResume; the views are filled only when it, its rubric and the rubric's photos
     * are all non-null.
     */
    var pageData: ResponseRubricMeta? = null
    /**
     * Replaced on every onResume by a behavior taken from the current sheet view; onPause uses it
     * to hide the sheet.
     */
    var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null

    // 1 - hide, -1 - show
    var pendingState: Int = 0

    /**
     * Assigned only after every view has been bound, so it keeps its previous value when the
     * rubric, photos, pager or tab layout is missing.
     */
    var shownData: ResponseRubricMeta? = null

    /**
     * Kept so the callback from the previous resume can be removed before a new one is added,
     * which stops callbacks from piling up across resumes.
     */
    private var sheetUpdater: BottomSheetCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface fails at attach time with a RuntimeException, not later at
        // the first callback.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listener?.onFragmentInteraction()
    }

    override fun onResume() {
        super.onResume()
        val data = pageData

        // view is null before onCreateView and after the view is destroyed; both lookups then give
        // null and the sheet setup is skipped.
        val bottomSheet = view?.findViewById<ViewGroup>(R.id.photographers_dialog)
        val dialogView = view?.findViewById<View>(R.id.photographers_dialog_view)

        if (bottomSheet != null) {
            // The content stays invisible while the sheet is pushed into the hidden state, and the
            // post below restores it 100 ms later.
            dialogView?.alpha = 0f
            // The callback is removed from the old behavior before the field is replaced, because
            // afterwards that old behavior can no longer be reached.
            this.sheetUpdater?.let { bottomSheetBehavior?.removeBottomSheetCallback(it) }
            bottomSheetBehavior = BottomSheetBehavior.from<ViewGroup>(bottomSheet)
            bottomSheetBehavior?.isHideable = true
            // With the sheet hideable and skipCollapsed set, the sheet moves between expanded and
            // hidden without stopping in the collapsed state.
            bottomSheetBehavior?.skipCollapsed = true
            bottomSheetBehavior?.isFitToContents = false
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            val sheetUpdater = BottomSheetCallback(dialogView, this)
            this.sheetUpdater = sheetUpdater
            bottomSheetBehavior?.addBottomSheetCallback(sheetUpdater)
            // Handler() uses the looper of the calling thread, here the main thread, so the alpha
            // change runs on the UI thread after 100 ms.
            Handler().postDelayed(
                {
                    dialogView?.alpha = 1f
                }
                ,100)
        }



        // The nested lets skip all binding if any link in the chain is missing, and the views then
        // keep whatever they showed before.
        if (data != null) {
            data.rubric?.let {
                it.photos?.let {
                    val viewpager = view?.findViewById<ViewPager2>(R.id.photographer_page_viewpager)
                    viewpager?.apply {
                        adapter = PhotographerImagesAdapter(it)
                        val tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)
                        tabLayout?.let {
                            // A new mediator is attached on every resume, and
                            // PhotographerTabListener configures each tab for the pager's pages.
                            TabLayoutMediator(it, viewpager, PhotographerTabListener()).attach()
                            // Android-specific values override the rubric values field by field:
                            // for example, android.buttonTitle null and rubric.buttonTitle "X"
                            // give the title "X", while a non-null android.buttonLink is still
                            // used.
                            val androidData = data?.rubric?.android
                            val buttonTitle = androidData?.buttonTitle ?: data?.rubric?.buttonTitle
                            val buttonLink = androidData?.buttonLink ?: data?.rubric?.buttonLink
                            val descr = view?.findViewById<TextView>(R.id.dialog_descr_text)
                            view?.findViewById<View>(R.id.link_button)?.let {
                                it.findViewById<TextView>(R.id.link_text)?.let {
                                    // The label is replaced only when a title exists, so otherwise
                                    // the layout's own text stays.
                                    buttonTitle?.let { text -> it.text = text }
                                }
                                // The link may be null here and is passed on as it is.
                                it.setOnClickListener (LinkClickListener2(buttonLink, this@PhotographerSheetFragment))
                            }
                            view?.findViewById<TextView>(R.id.dialog_title_text)?.text = data?.rubric?.title
                            descr?.text = data?.rubric?.descr
                            shownData = data
                        }
                    }

                }
            }

        }
        // Set even when no data was bound.
        pendingState = -1
    }

    override fun onPause() {
        super.onPause()
        pendingState = 1
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photographer_sheet, container, false)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction()
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
