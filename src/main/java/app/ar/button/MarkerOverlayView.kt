/*
 * Drives the marker variant of a business-card AR overlay: it picks the marker layouts, hides
 * empty card blocks, sizes the marker viewport and places the video panel relative to it.
 * populateButtons turns the card's custom buttons into tagged cells inside listButtons; bindLayout
 * and bindAtlasLayout both call it, and bindLayout then reflows that list when it is exactly as
 * wide as its group. initButtons looks those cells up by tag in both the card view and the video
 * view. It builds one ButtonEntry and one ProjectionOverlay per custom button, after the five
 * standard entries and the social entries, and stores all of them in buttonEntries.
 */
package app.ar.button

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import api.model.IndexModel
import ru.talvomex.mmrs.api.VisitkaModel
import app.camera.ar.ProjectionOverlay
import android.view.LayoutInflater
import ru.talvomex.mmrs.R
import app.listeners.tag
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.sendToBack
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import video.matcher.VisitkaBehaviour
import java.io.File

/**
 * Контроллер view для слотов маркера (разновидность [VisitkaBehaviour]):
 * показывает ряд стандартных кнопок и пользовательские кнопки
 * из [ru.talvomex.mmrs.api.VisitkaModel.buttons].
 *
 * [bindButtons] наполняет контейнер кнопками из данных.
 */
class MarkerOverlayView(model: IndexModel?, index: Int) : VisitkaBehaviour(model!!, index) {

    /**
     * Main layout inflated for this overlay; the atlas variant below uses a separate layout, which
     * bindAtlasLayout also fills with custom buttons.
     */
    override fun layoutResId(): Int =
        R.layout.partial_overlay_marker

    override fun atlasLayoutResId(): Int =
        R.layout.partial_overlay_marker_alt

    /**
     * Прячет пустые блоки визитки и поджимает оставшиеся.
     */
    override fun adjustEmptyFields(group: ViewGroup) {
        // Does nothing when the card has no visitka block; a name, job title or avatar counts as
        // missing when null or empty, and the text block counts as empty only when both name and
        // job title are missing.
        val visitka = data!!.meta.visitka ?: return
        val noName = visitka.name.isNullOrEmpty()
        val noJobTitle = visitka.post.isNullOrEmpty()
        val noPhoto = visitka.avatar.isNullOrEmpty()
        val noTexts = noName && noJobTitle

        group.findViewById<ViewGroup>(R.id.layoutPhoto)?.visibility =
            if (noPhoto) View.GONE else View.VISIBLE
        // Without a photo, the info block gets fresh LinearLayout params that keep only its width
        // and height, so any margins, weight or gravity it had are dropped; a missing layoutInfo
        // is tolerated through the safe calls.
        if (noPhoto) {
            val info = group.findViewById<LinearLayout>(R.id.layoutInfo)
            val infoParams = info?.layoutParams
            info?.layoutParams = LinearLayout.LayoutParams(
                infoParams?.width ?: 0,
                infoParams?.height ?: 0
            )
        }
        // Same reset for the text block; when the photo is also missing, the block is pulled up by
        // a -30 top margin, which is in pixels because raw LayoutParams values are pixels, not dp.
        if (noTexts) {
            val texts = group.findViewById<LinearLayout>(R.id.layoutTexts)
            val textsParams = texts?.layoutParams
            val newParams = LinearLayout.LayoutParams(
                textsParams?.width ?: 0,
                textsParams?.height ?: 0
            )
            if (noPhoto) {
                newParams.topMargin = -30
            }
            texts?.layoutParams = newParams
        }
    }

    fun setupExtraViews(group: ViewGroup, visitka: VisitkaModel, activity: Activity) {}

    override fun applyContentOrientation(group: ViewGroup, visitka: VisitkaModel, activity: Activity) {
        val layout = group.findViewById<LinearLayout>(R.id.content)
        layout.orientation =
            if ((visitka.layout ?: "vertical") == "horizontal") LinearLayout.VERTICAL
            else LinearLayout.HORIZONTAL
    }

    override fun applyMarkerViewportSize(group: ViewGroup, visitka: VisitkaModel, activity: Activity) {
        val view = group.findViewById<View>(R.id.markerViewport) ?: return
        val layoutParams = view.layoutParams ?: return
        val orientation = visitka.layout ?: "vertical"
        val isVertical = orientation == "vertical"
        val markerSize = visitka.size
        // Height comes straight from the orientation's dimension, while width comes from
        // scaledSize with the card's size value and a flag that is false for vertical and true for
        // horizontal; any other layout string leaves the existing params unchanged.
        if (isVertical) {
            val width = scaledSize(markerSize, R.dimen.marker_size_vertical, false)
            layoutParams.height =
                activity.resources.getDimension(R.dimen.marker_size_vertical).toInt()
            layoutParams.width = width
        } else if (orientation == "horizontal") {
            val width = scaledSize(markerSize, R.dimen.marker_size_horizontal, true)
            layoutParams.height =
                activity.resources.getDimension(R.dimen.marker_size_horizontal).toInt()
            layoutParams.width = width
        }
        // Reassigning the params object, even after changing it in place, makes the view request a
        // new layout pass.
        view.layoutParams = layoutParams
    }

    /**
     * Размещает панель относительно маркера: перед ним, поверх него или после него.
     */
    override fun placeVideoLayout(group: ViewGroup, visitka: VisitkaModel, activity: Activity) {
        val view = group.findViewById<ViewGroup>(R.id.videoLayout)
        val orientation = visitka.layout ?: "vertical"
        val dimenId =
            if (orientation == "horizontal") R.dimen.marker_size_horizontal
            else R.dimen.marker_size_vertical
        // The panel size is computed with no card size value; anything but "horizontal" uses the
        // vertical dimension.
        val width = scaledSize(null, dimenId, true)
        val height = activity.resources.getDimension(dimenId).toInt()
        val params = LinearLayout.LayoutParams(width, height)
        val margin = videoLayoutMargin(activity)
        val enabled = hasVideo()
        // With video the panel is INVISIBLE, so it keeps its space in the layout but draws
        // nothing; without video it is GONE, takes no space, and the params built above are
        // discarded.
        view.visibility = if (enabled) View.INVISIBLE else View.GONE
        if (!enabled) return

        // A missing location means "on"; any unknown string falls into the else branch, which
        // behaves exactly like "after".
        val position = visitka.videoLocation ?: "on"
        when (position) {
            "before" -> {
                // For "before", the gap goes on the panel's right in the "vertical" layout and on
                // its bottom otherwise; "after" mirrors this with a left or top margin.
                view.sendToBack()
                if (orientation == "vertical") {
                    params.rightMargin = margin
                } else {
                    params.bottomMargin = margin
                }
            }
            "on" -> {
                // "on" moves the panel directly into group with frame params of the marker size
                // and no margin, and returns so the LinearLayout params below are never applied.
                val frameParams = FrameLayout.LayoutParams(width, height)
                (view.parent as? ViewGroup)?.removeView(view)
                group.addView(view)
                view.layoutParams = frameParams
                return
            }
            "after" -> {
                // bringToFront moves the panel to the last child position of its parent, which in
                // a LinearLayout also places it last in the row or column.
                view.bringToFront()
                if (orientation == "vertical") {
                    params.leftMargin = margin
                } else {
                    params.topMargin = margin
                }
            }
            else -> {
                view.bringToFront()
                if (orientation == "vertical") {
                    params.leftMargin = margin
                } else {
                    params.topMargin = margin
                }
            }
        }
        view.layoutParams = params
    }

    /**
     * These defaults match the fallbacks used inline when visitka.layout or visitka.videoLocation
     * is null.
     */
    override fun defaultLayout() = "vertical"

    override fun defaultVideoLocation() = "on"

    override fun videoLayoutMargin(activity: Activity): Int =
        activity.resources.getDimension(R.dimen.card_button_margin_marker).toInt()

    /**
     * Fixed at three, whatever the card data holds.
     */
    override fun socialButtonsPerRow(visitka: VisitkaModel): Int = 3

    /**
     * For example, value "PHONE" yields "FLAER_PHONE_CLICK".
     */
    override fun clickEventName(value: String): String = "FLAER_" + value + "_CLICK"

    override fun initButtons(view: ViewGroup, videoView: ViewGroup) {
        Log.w("collider", "initButtons $this")
        val list = view!!.findViewById<ViewGroup>(R.id.markerViewport)

        // Standard entries come first in a fixed order: phone, add contact, email, site, address.
        // Social entries are appended next and custom buttons last, so entry positions follow that
        // order.
        val buttons: ArrayList<ButtonEntry> = arrayListOf(
            createPhoneButton(view, videoView!!, list),
            createAddContactButton(view, videoView, list),
            createEmailButton(view, videoView, list),
            createSiteButton(view, videoView, list),
            createAddressButton(view, videoView, list)
        )

        addSocialButtons(buttons, view, videoView, list)

        val visitka = data!!.meta.visitka
        if (visitka != null && visitka.buttons != null) {
            for (flaerButtonModel in visitka.buttons!!) {
                // A null model or null tag gives an empty tag, and a null name gives "noname".
                // findViewWithTag returns the first match in each tree, so duplicate tags make
                // several entries share one view. Both lookups must find a view with a
                // buttonShadow child, because the casts and non-null types allow no miss.
                val tag: String = if (flaerButtonModel == null) "" else flaerButtonModel!!.tag ?: ""
                val stopButtonText = videoView.findViewWithTag<FrameLayout>(tag)
                val stopButtonImg = view.findViewWithTag<FrameLayout>(tag)
                val startButtonVideoText: View =
                    (stopButtonText as ViewGroup).findViewById<View>(R.id.buttonShadow)
                val startButtonImg: View =
                    (stopButtonImg as ViewGroup).findViewById<View>(R.id.buttonShadow)
                val name: String = if (flaerButtonModel == null) "noname"
                                   else if (flaerButtonModel!!.name != null) flaerButtonModel!!.name!!
                                   else "noname"
                // Start bounds are measured against the video view and end bounds against the card
                // view, while the overlay rectangle is taken from the card cell relative to
                // markerViewport.
                val startRect: RectF = relativeBounds(startButtonVideoText, videoView)
                val endRect: RectF = relativeBounds(startButtonImg, view)
                // Each custom button gets its own overlay whose onSuccess runs CustomButtonAction
                // for that model; the overlay is made visible and queued through postPending
                // before its entry is recorded.
                val overlay: ProjectionOverlay =
                    ProjectionOverlay(
                        layoutRect(
                            stopButtonImg,
                            list
                        )
                    ).apply { onSuccess = CustomButtonAction(flaerButtonModel, this@MarkerOverlayView) }
                overlay.setVisible(true)
                ProjectionOverlay.postPending(overlay)
                buttons.add(ButtonEntry(name, startRect, endRect, overlay))
            }
        }

        // Replaces buttonEntries wholesale, so each call discards the entries from any earlier
        // call.
        buttonEntries = buttons.toTypedArray()
    }

    /**
     * Renders videoView.buttons, where videoView is a VisitkaModel; image files are read from the
     * order directory returned by getIDDirectoryURL. Each model button, null entries included,
     * first gets its own horizontal wrapper in listButtons. Returns silently when the layout has
     * no listButtons.
     */
    fun populateButtons(view: ViewGroup, videoView: VisitkaModel, activity: Activity) {
        val list = view.findViewById<ViewGroup>(R.id.listButtons) ?: return

        val fileDir = activity.getIDDirectoryURL(data.meta.id.getIntPartOfQR())
        var index = 0
        if (videoView.buttons != null) {
            for (flaerButtonModel in videoView.buttons!!) {
                val buttonItemLayout = LinearLayout(activity)
                val buttonItemLayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                // Every wrapper after the first is spaced 42 pixels from the previous one.
                buttonItemLayoutParams.leftMargin =
                    if (index > 0) 42 else 0
                index++
                buttonItemLayout.setLayoutParams(buttonItemLayoutParams)
                buttonItemLayout.orientation = LinearLayout.HORIZONTAL
                buttonItemLayout.clipChildren = false
                list.addView(buttonItemLayout)

                val viewButton: View? = LayoutInflater.from(activity).inflate(R.layout.cell_button_marker, null)
                val viewButtonLayout: FrameLayout? = viewButton as? FrameLayout
                // When inflation does not yield a FrameLayout, or the title or shadow view is
                // missing, the item is skipped but its empty wrapper stays in the list.
                if (viewButtonLayout == null) {
                    continue
                }
                val tvTitle = viewButtonLayout.findViewById<TextView>(R.id.tvTitle) ?: continue
                val btContainer =
                    viewButtonLayout.findViewById<FrameLayout>(R.id.viewButtonContainer)
                val btRoot =
                    viewButtonLayout.findViewById<FrameLayout>(R.id.buttonShadow) ?: continue

                tvTitle.setText(
                    if (flaerButtonModel == null) "" else flaerButtonModel!!.name ?: ""
                )
                val image: String = if (flaerButtonModel == null) "" else flaerButtonModel!!.image ?: ""
                var width = 80
                val height = 80

                // With an image, the cell takes the image's aspect ratio at a fixed height of 80:
                // a 200×100 bitmap gives width 80*200/100 = 160. An unreadable file falls back to
                // a 1×1 bitmap, giving width 80. The title is hidden so only the image shows.
                if (image.length > 0) {
                    val bitmap: Bitmap =
                        BitmapFactory.decodeFile(File(fileDir, image).getPath() ?: "")
                            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    val drawable: Drawable = BitmapDrawable(
                        activity.resources,
                        bitmap
                    )
                    btContainer.setBackground(drawable)
                    width = (height.toFloat() * bitmap.width / bitmap.height).toInt()
                    btContainer.layoutParams = FrameLayout.LayoutParams(width, height)

                    tvTitle.visibility = View.GONE
                } else {
                    // Without an image, the title stays visible on the default button background,
                    // and width keeps its placeholder until the measured cell width replaces it
                    // below.
                    btContainer.setBackground(activity.resources.getDrawable(R.drawable.button_bg))
                }

                val tag: String = if (flaerButtonModel == null) "" else flaerButtonModel!!.tag ?: ""
                // initButtons later passes this tag to findViewWithTag to find this cell.
                viewButtonLayout.tag = tag

                val viewButtonLayoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        80
                    )
                viewButtonLayoutParams.bottomMargin = 42
                viewButtonLayout.layoutParams = viewButtonLayoutParams

                // measure(0, 0) passes UNSPECIFIED specs, so the cell reports its natural size.
                // That makes btContainer's measured width available for the second params, which
                // keep height 80 and the 42-pixel bottom margin.
                viewButtonLayout.measure(0, 0)
                viewButtonLayout.layout(
                    0,
                    0,
                    viewButtonLayout.measuredWidth,
                    viewButtonLayout.measuredHeight
                )
                val viewButtonLayoutParams2 = LinearLayout.LayoutParams(
                    btContainer.measuredWidth, 80
                )
                viewButtonLayoutParams2.bottomMargin = 42
                viewButtonLayout.layoutParams = viewButtonLayoutParams2

                buttonItemLayout.addView(viewButtonLayout)

                // Final shadow size is the image width, or the whole measured cell width for a
                // text button, plus 40, by 120 pixels high; the 160-wide image above gives a
                // 200×120 shadow.
                width = if (tvTitle.visibility == View.GONE) width else viewButtonLayout.measuredWidth
                width = width + 40
                val param = FrameLayout.LayoutParams(
                    width,
                    120
                )
                btRoot.layoutParams = param
            }
        }
    }

    /**
     * Кнопки двигаем, чтобы не возникло наложение
     */
    override fun bindLayout(view: View?) {
        // Needs a ViewGroup, a live current activity and a visitka block; otherwise nothing is
        // bound, not even by the base class.
        if (view == null) return
        val parentView = view as? ViewGroup ?: return
        if (MyApp.currentActivity == null) return

        val activity: Activity = MyApp.currentActivity?.get() ?: return
        val data = data!!.meta.visitka ?: return

        // Buttons are created before the base class binds the layout, while bindAtlasLayout uses
        // the opposite order.
        populateButtons(parentView, data, activity)

        super.bindLayout(view)

        val question: LinearLayout = view.findViewById(R.id.listButtons)
        val labels: LinearLayout = view.findViewById(R.id.layoutButtongroup)
        val buttonsCount = if (data.buttons == null) 0 else data.buttons!!.size

        //если кнопки и тексты кнопок шириной одинаковы, меняем ориентацию на вертикальную
        labels.measure(0, 0)
        labels.layout(0, 0, labels.measuredWidth, labels.measuredHeight)
        // Both views are measured unconstrained. After the switch to a centred column, if the
        // group becomes wider than the list, the code tries pairing the first two items in one
        // row.
        if (labels.measuredWidth == question.measuredWidth) {
            question.orientation = LinearLayout.VERTICAL
            question.setGravity(Gravity.CENTER)
            labels.measure(0, 0)
            labels.layout(0, 0, labels.measuredWidth, labels.measuredHeight)
            if (labels.measuredWidth > question.measuredWidth) {
                // Needs at least two wrappers. The second is moved into the first wrapper with a
                // 42-pixel left margin, forming a row of two. If the group and list widths become
                // equal again, the item goes back to index 1 with plain params, which drops that
                // margin.
                if (question.childCount > 1) {
                    val buttonItem: LinearLayout? = question.getChildAt(1) as? LinearLayout
                    val buttonItemLayout: LinearLayout? =
                        question.getChildAt(0) as? LinearLayout
                    (buttonItem?.parent as? ViewGroup)?.removeView(buttonItem)
                    val buttonItemLayoutParams2 =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    buttonItemLayoutParams2.leftMargin = 42
                    buttonItem?.layoutParams = buttonItemLayoutParams2

                    buttonItemLayout?.addView(buttonItem)
                    labels.measure(0, 0)
                    labels.layout(0, 0, labels.measuredWidth, labels.measuredHeight)
                    if (labels.measuredWidth == question.measuredWidth) {
                        (buttonItem?.parent as? ViewGroup)
                            ?.removeView(buttonItem)
                        buttonItem?.layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        question.addView(buttonItem, 1)
                    }
                    // With more than two model buttons, whichever wrapper now sits at index 2 gets
                    // plain wrap-content params, which clears the left margin populateButtons gave
                    // it.
                    if (buttonsCount > 2) {
                        val lastButtonItem =
                            question.getChildAt(2) as? LinearLayout
                        lastButtonItem?.layoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                    }
                }
            }
        }
    }

    override fun bindAtlasLayout(view: ViewGroup) {
        super.bindAtlasLayout(view)

        if (MyApp.currentActivity == null) return
        val activity: Activity = MyApp.currentActivity?.get() ?: return
        val data = data!!.meta.visitka ?: return

        populateButtons(view!!, data, activity)
    }

    override fun addAvatarContactValues(values: ArrayList<ContentValues>, viewLayout: ViewGroup) {
        //здесь ничего не делаем
    }

}
