/*
 * Binds a ResponsePhotographer into a cell that shows keyword chips, app link rows and a table of
 * rubric previews. updateData2 first calls bindTexts, which runs the parent binding, sets up the
 * blur once and rebuilds the chip and app views. It then lays out the rubric table: it adds
 * TableRows and preview views until there are enough, hides surplus rows, and decides for each
 * preview whether it shows and with what weight, padding, aspect ratio, title and image. The
 * column count comes from android meta, then plain meta, then defaultColumns. Rubric rows are kept
 * between binds and extra ones are hidden rather than removed, and clearSeenNotice runs last.
 */
package app.clicks

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.PaintDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.ui.TwoLineItemView
import photographers.api.ImageLoader
import photographers.api.ResponsePhotographer
import photographers.api.ResponsePhotographerButton
import photographers.api.ResponseRubric
import photographers.api.ResponseRubricMeta
import ru.talvomex.mmrs.dropFirst28Chars
import ru.talvomex.mmrs.md5Hex
import kotlin.math.ceil
import kotlin.math.floor

class RubricPreviewHolder(
    cell: LinearLayout
): PhotographerCell(cell) {
    /**
     * Per-instance tag built from the creation time and prefixed to this holder's log lines, so
     * binds of different holders can be told apart.
     */
    @JvmField
    val logTag = md5Hex("${System.nanoTime()}").dropFirst28Chars()
    /**
     * Column count used when neither the android meta nor the plain meta gives columns.
     */
    @JvmField
    val defaultColumns = 2

    override fun updateData2(l: ResponsePhotographer?) {
        // Without a context nothing is bound, including the texts and the seen notice.
        val context = cell.context ?: return

        bindTexts(l, cell)

        // START Rubrics tags

        val rubrics = cell.findViewById<TableLayout>(R.id.rubrics)
        // len counts the plain rubrics list; it bounds how many previews are created and how many
        // may be shown.
        val len = l?.rubrics?.size ?: 0
        val viewRubricRows = ArrayList<TableRow>().apply {
            val childCount = rubrics.childCount
            (0..<childCount).forEach { index ->
                Log.w("CameraAR-phad", "$logTag updateData() Collect rows array[$index]: ${rubrics.getChildAt(index)}")
                rubrics.getChildAt(index).let { (it as? TableRow)?.let {
                    add(it)
                } }
            }
        }
        Log.w("CameraAR-phad", "$logTag updateData() Collect rows array: ${viewRubricRows.size}")
        val locLData =
            l?.android?.meta ?: l?.meta
        val maxColumns = locLData?.android?.columns ?: locLData?.columns ?: defaultColumns
        // Each rubric takes its colspan (1 when absent) capped at maxColumns, and the row count is
        // the total rounded up. With maxColumns 2 and colspans [1, 3, 1], the capped sum is 1 + 2
        // + 1 = 4, so 2 rows are required.
        val colspan = l?.rubrics
            ?.sumOf { minOf(maxColumns, it.colspan ?: 1) }
            ?: 0
        val requireRowsCount =
            ceil(colspan / maxColumns.toDouble()).toInt()
        // When enough rows already exist this is zero or negative, the range below is empty, and
        // no row is added.
        val missingRowsCount = requireRowsCount - viewRubricRows.size
        (0..<missingRowsCount).forEach { _ ->
            TableRow(context).also { row ->
                rubrics.addView(row)
                viewRubricRows.add(row)
            }
        }
        Log.w("CameraAR-phad", "$logTag updateData() Create new rows if needed: $missingRowsCount")

        // Rows past the required count stay in the table but are hidden, so a later bind with more
        // rubrics can reuse them.
        viewRubricRows.forEachIndexed { index, viewRnRow ->
            viewRnRow.isVisible = index < requireRowsCount
        }

        val locRData =
            l?.android?.meta ?: l?.meta
        val rowColumns = locRData?.android?.columns ?: locRData?.columns ?: defaultColumns
        // Counts previews already present in all rows, hidden ones included; new previews are made
        // only while this is below len.
        var rubricPreviewCount = viewRubricRows.sumOf { it.childCount }
        val rowRubrics = l?.android?.rubrics ?: l?.rubrics ?: emptyList()
        if (rubricPreviewCount < len) {
            // Fill the existing rows first, then place the remaining previews row by row
            run addPreviews@{
                // Rows are visited in table order, hidden ones included, so earlier rows fill
                // before later ones.
                viewRubricRows.forEach { row ->
                    if (row.childCount == rowColumns) {
                        // A row that already holds exactly rowColumns previews is skipped.
                        return@forEach
                    }
                    // Previews beyond rowColumns are removed from the row's end, leaving the first
                    // rowColumns in place.
                    if (row.childCount > rowColumns) {
                        row.removeViews(rowColumns, row.childCount - rowColumns)
                    }
                    // Filling stops early if createView returns null, which happens only when the
                    // cell has no context.
                    while (row.childCount < rowColumns) {
                        // This pass fills each row up to rowColumns previews.
                        val preview = createView(rowRubrics, row) ?: break
                        row.addView(preview)
                        rubricPreviewCount++
                    }
                }
                (rubricPreviewCount until len).forEach { index ->
                    val row = viewRubricRows[floor(index / rowColumns.toDouble()).toInt()]
                    // Previews left over go to row index / rowColumns; with rowColumns 2, preview
                    // 5 lands in row 2.
                    createView(rowRubrics, row)?.let { row.addView(it) }
                }
            }
        }
        Log.w("CameraAR-phad", "$logTag updateData() Create new Rubric Preview if needed: ${len - rubricPreviewCount}")

        // Calculate when hide rubrics preview
        val locData =
            l?.android?.meta ?: l?.meta
        // The visibility pass below reads the same column count again as rd.
        val rd = locData?.android?.columns ?: locData?.columns ?: defaultColumns
        Log.w("CameraAR-hfv", "\n\n\nupdateVisibilityRubricPreview maxColumns: ${rd}")
        val rubricRowsCount = viewRubricRows.size
        cell.context?.let { previewContext ->
            val mrgi = previewContext.resources.getDimension(R.dimen.rubric_preview_padding_top_compact)
            val pexl = previewContext.resources.getDimension(R.dimen.rubric_preview_padding_start_compact)
            var rIndex = 0
            // For each row, minCount is the number of capped column places that all earlier rows
            // use when full.
            viewRubricRows.forEachIndexed { rubricRowIndex, rubricRowView ->
                val maxCount = (rubricRowIndex+1) * rd // 1*3 2*3 3*3 4*3 5*3
                val minCount = rubricRowIndex * rd // 0*3 1*3 2*3 3*3 4*3
                Log.w("CameraAR-hfv", "---------------------${rubricRowIndex+1}/$rubricRowsCount(totalRubrics: ${len})-----------------------")
                // startRubricIndex becomes the first rubric whose running capped colspan passes
                // minCount, that is the first rubric falling into this row. With rd 2 and colspans
                // [1, 2, 1] the running sums are 1, 3, 4: row 0 starts at rubric 0, row 1 at
                // rubric 1, and row 2 keeps -1.
                var startRubricIndex = -1
                var count = 0
                l?.rubrics?.forEachIndexed { i, ru ->
                    count += minOf(
                        rd,
                        ru.colspan ?: 1
                    )
                    if (startRubricIndex < 0) {
                        if (count > minCount) {
                            startRubricIndex = i
                        }
                    }
                    Log.w(
                        "CameraAR-hfv",
                        "$i, startRubricIndex: $startRubricIndex, count: $count (minCount: $minCount, maxCount: $maxCount)"
                    )
                }

                Log.w("CameraAR-hfv", "---$rubricRowIndex, startRubricIndex: $startRubricIndex, row.childCount: ${rubricRowView.childCount}")

                // calc(i) is the i-th rubric counted from this row's start, or null past the
                // list's end.
                fun calc(index: Int) = l?.rubrics
                    ?.getOrNull(startRubricIndex + index)
                // Sums the capped colspans of the next rd + 1 rubrics from the row start; it is
                // true when they all fit in one row, so nothing follows this row, and it only
                // decides the bottom padding below. With rd 2 and colspans [2, 1] from the start,
                // 3 > 2 gives false, so the row gets bottom padding.
                val shouldHideImages = (0..rd).sumOf { i ->
                    calc(i)
                        ?.let { minOf(rd, it.colspan ?: 1) }
                        ?: 0
                } <= rd

                var imagesColspan = 0
                for (i in 0 until rd) {
                    imagesColspan += calc(i)
                        ?.let { minOf(rd, it.colspan ?: 1) }
                        ?: 0
                    if (imagesColspan > rd) {
                        break
                    }
                }

                (0 until rubricRowView.childCount)
                    .forEach { rubricIndex ->
                        val rubricPreview = rubricRowView.getChildAt(rubricIndex) ?: return@forEach
                        // Uses colspans capped at rd, like the sums above. With rd = 3 and colspans
                        // [1, 2, 1], children get 1, 3 and 4, so the third child is hidden.
                        val occupiedPlaces = (0..rubricIndex).sumOf { i ->
                            calc(i)?.let { minOf(rd, it.colspan ?: 1) } ?: 1
                        }
                        val currentRubric = calc(rubricIndex)
                        // rIndex counts previews shown so far across all rows, so no more than len
                        // previews are ever visible; a missing rubric counts as one place in
                        // occupiedPlaces.
                        rubricPreview.isVisible = occupiedPlaces <= rd
                                && rIndex < len
                        // Shown previews get width 0 and a weight of their colspan capped at rd,
                        // so a colspan-2 preview is weighted twice a colspan-1 one.
                        if (rubricPreview.isVisible) {
                            ((currentRubric?.colspan ?: 1)
                                .toFloat()
                                .coerceAtMost(rd.toFloat())
                                    )
                            .let { dimensionRatioIn ->
                                rubricPreview.layoutParams = TableRow.LayoutParams(
                                    0,
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    dimensionRatioIn
                                )
                                // Inner edges get the compact start padding and rows after the
                                // first get top padding. The preview that reaches rd places gets
                                // no right padding, and bottom padding is added unless
                                // shouldHideImages is true.
                                rubricPreview.setPadding(
                                    /* left  = */ if (rubricIndex > 0) pexl.toInt() else 0,
                                    /* top   = */ if (rubricRowIndex > 0) mrgi.toInt() else 0,
                                    /* right = */ if (occupiedPlaces < rd) pexl.toInt() else 0,
                                    /* bottom= */ if (!shouldHideImages) mrgi.toInt() else 0
                                )

                                // Unlike the title lookups, this one has no null check, so every
                                // preview layout must contain an image view.
                                val image = rubricPreview.findViewById<View>(R.id.image)
                                // The ratio uses the raw colspan and rowspan, not the capped ones,
                                // e.g. "2:1" for colspan 2 and rowspan 1. The string is kept only
                                // for logging and is empty when the image has no ConstraintLayout
                                // params.
                                val dimensionRatio = (image.layoutParams as? ConstraintLayout.LayoutParams)
                                    ?.let { params ->
                                        "${currentRubric?.colspan ?: 1}:${currentRubric?.rowspan ?: 1}".also { ratio ->
                                            params.dimensionRatio = ratio
                                            // Assigning layoutParams again makes the image pick up
                                            // the changed ratio.
                                            image.layoutParams = params
                                        }
                                    }
                                    ?: ""

                                val title = (currentRubric?.title ?: "")
                                // Title
                                rubricPreview.findViewById<TextView>(R.id.title)
                                    ?.apply {
                                        text = title
                                        // A rubric with no title hides both the title text and,
                                        // below, its shadow.
                                        isVisible = text.isNotEmpty()
                                    }

                                // Title shadow
                                rubricPreview.findViewById<View>(R.id.title_shadow)?.let {
                                    it.isVisible = title.isNotEmpty()
                                }

                                // Image
                                val mainImage = currentRubric?.photos?.find { it.isMain }
                                val previewImage = rubricPreview.findViewById<ImageView>(R.id.preview_image)
                                previewImage?.scaleType = ImageView.ScaleType.CENTER_CROP

                                // The tag carries the rubric, the plain meta and this preview's
                                // position among the shown previews.
                                rubricPreview.tag = ResponseRubricMeta(currentRubric, l?.meta, rIndex)

                                ImageLoader.load(previewImage, mainImage)

                                Log.w(
                                    "CameraAR-hfv",
                                    "\t$rubricRowIndex, ${rubricIndex+1}/${rubricRowView.childCount} " +
                                            "startRubricIndex: $startRubricIndex " +
                                            "visible: ${occupiedPlaces <= rd && rIndex < len} " +
                                            "(occupiedPlaces: ${occupiedPlaces}, index: $rIndex) " +
                                            "dimensionRatio: $dimensionRatio, rubricPreview.layoutParams: ${rubricPreview.layoutParams}"
                                )
                            }
                            // Only shown previews advance rIndex, so hidden ones use up no rubric
                            // positions.
                            ++rIndex
                        } else {
                            Log.w(
                                "CameraAR-hfv",
                                "\t$rubricRowIndex, ${rubricIndex+1}/${rubricRowView.childCount} " +
                                        "startRubricIndex: $startRubricIndex " +
                                        "visible: ${occupiedPlaces <= rd && rIndex < len} " +
                                        "(occupiedPlaces: ${occupiedPlaces}, index: $rIndex) " +
                                        "dimensionRatio: "
                            )
                        }
                    }
            }

            Log.w("CameraAR-hfv", "****************END****************")
        }

        // END Rubrics tags

        clearSeenNotice(context, l)
    }

    /**
     * Rebuilds the keyword chips and app rows from scratch on every bind, after the parent's text
     * binding. setupBlur does its work only on this holder's first bind.
     */
    override fun bindTexts(l: ResponsePhotographer?, cell: ViewGroup) {
        super.bindTexts(l, cell)
        setupBlur()

        // START Keywords

        val query = cell.findViewById<LinearLayout>(R.id.query)
        // Each section is skipped when its container is absent from the cell layout.
        if (query != null) {
            val list =
                l?.meta?.android?.tags ?: l?.meta?.tags ?: emptyList()
            // The container is hidden when there are no tags and is still cleared below, so chips
            // from an earlier bind do not remain.
            query.isVisible = list.isNotEmpty()
            val context = this.cell.context
            (context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)?.let { layoutInflater ->
                query.removeAllViews()
                this.cell.context?.let { context ->
                    list.forEachIndexed { index, tag ->
                        val tagView = layoutInflater.inflate(
                            R.layout.rubric_tag,
                            null,
                            false
                        ).also { view ->
                            val layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                            )
                            val scale = context.resources.displayMetrics.density
                            // Chips after the first get a 10dp left margin converted to pixels; at
                            // density 2.75 that is 27.5, truncated to 27.
                            layoutParams.leftMargin = if (index == 0) 0 else (10 * scale).toInt()
                            view.layoutParams = layoutParams
                        }
                        query.addView(tagView)
                        tagView.findViewById<TextView>(R.id.button)
                            ?.apply {
                                text = (tag.android?.title ?: tag.title ?: "")
                                // The android color wins, then the plain one, then a fixed
                                // default; Color.parseColor throws IllegalArgumentException on a
                                // string it cannot parse.
                                val layersList = tag.android?.color ?: tag.color ?: "#54248f"
                                val shapeColor = Color.parseColor(layersList)
                                val shape = PaintDrawable().also { d ->
                                    val scale = context.resources.displayMetrics.density
                                    // The 8dp corner radius is converted to pixels, and the
                                    // rounded shape becomes the background of the whole chip, not
                                    // only its text view.
                                    d.setCornerRadius(8 * scale)
                                    d.paint.color = shapeColor
                                }
                                tagView.background = shape
                            }
                    }
                }
            }
        }

        // END Keywords

        // START Apps

        val apps = cell.findViewById<LinearLayout>(R.id.apps)
        if (apps != null) {
            val defaultButtons = emptyList<ResponsePhotographerButton>()
            // Buttons come from android meta first, then plain meta; an empty list hides the
            // section.
            val buttons = l?.meta?.android?.buttons ?: l?.meta?.buttons ?: defaultButtons
            apps.isVisible = buttons.isNotEmpty()
            val context = this.cell.context
            val layoutInflater =
                context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
            layoutInflater?.let {
                apps.removeAllViews()
                buttons.forEach { button ->
                    val context = this.cell.context ?: return@forEach
                    val title = button.android?.title ?: button.title ?: ""
                    val descr = button.android?.descr ?: button.descr ?: ""
                    // A missing link becomes an empty string, and that value is still passed on
                    // click.
                    val link = button.android?.link ?: button.link ?: ""
                    TwoLineItemView(context).also { item ->
                        item.optionName = ""
                        item.optionName2 = ""
                        item.markerColor = "#FF54248f"
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        )
                        val scale = context.resources.displayMetrics.density

                        item.setText(title)
                        item.setText2(descr)
                        item.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View) {
                                // Passes the holder itself along with the clicked view and the
                                // link.
                                startActivityForLink(this@RubricPreviewHolder, v, link)
                            }
                        })

                        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)?.let { rowInflater ->
                            (item.rootView as? ViewGroup)?.let { root ->
                                rowInflater.inflate(R.layout.choice_row_layout2_option_marker, root, true)
                            }
                        }
                        (item.rootView.findViewById<View>(R.id.option_name) as? TextView)
                            ?.let { nameView ->
                                nameView.text = item.optionName
                                (item.rootView.findViewById<View>(R.id.option_name2) as? TextView)
                                    ?.apply {
                                        this.text = item.optionName2
                                    }
                            }
                        // Params and parent are set only now. Until this addView the item has no
                        // parent, so the rootView calls above resolve to the item itself, and the
                        // marker layout is inflated into it. Moving those steps after addView
                        // would make rootView an ancestor of apps instead.
                        item.layoutParams = params
                        apps.addView(item)
                    }
                }
            }
        }

        // END Apps
    }

    /**
     * Inflates an empty preview with the row as parent only for layout params, without attaching
     * it; callers add it. It returns null only when the cell has no context, and each preview gets
     * its own AnimatedClickListener(1).
     */
    fun createView(rubrics: List<ResponseRubric>?, parent: TableRow): View? {
        val context = cell.context ?: return null
        val rubricPreview = LayoutInflater.from(context).inflate(R.layout.rubric_preview_no_images, parent, false)
        rubricPreview.setOnClickListener(AnimatedClickListener(1))
        return rubricPreview
    }
}
