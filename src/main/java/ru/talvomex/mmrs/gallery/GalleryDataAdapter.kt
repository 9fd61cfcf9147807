/*
 * Fills each gallery list row from one IndexModel. For each row, the adapter reads the order's
 * index.json from the order's directory and turns its markers into image and video pages for the
 * row's pager. It also chooses the tab mode from the page count and wires the share, save, delete
 * and mute controls, plus a debug panel that a long press shows. The holders list maps list
 * positions to row holders. DeleteItemAction uses that list to stop the playing page before it
 * removes the order's files and its entry in dataSource, so it depends on getView having recorded
 * a holder for that position.
 */
package ru.talvomex.mmrs.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import app.activation.AppConstants
import app.gallery.video.DeleteClickListener
import app.activation.LongPressTouchListener
import app.gallery.video.FileSizeComparator
import app.gallery.video.GalleryPageListener
import app.gallery.video.GalleryPagerAdapter
import app.gallery.video.ImageVideoData
import app.gallery.video.ShareFilesClickListener
import app.gallery.video.ToggleVisibilityClickListener
import api.model.IndexModel
import api.model.JsonFileReader
import api.model.ProductType
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.allSubFiles
import ru.talvomex.mmrs.deleteID
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getStatParamsQR
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveBoolVar
import ru.talvomex.mmrs.configureCatalogIcon
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Адаптер списка галереи: для каждого заказа показывает заголовок, пейджер маркеров и видео,
 * кнопки «поделиться», «сохранить», «удалить» и скрытую отладочную информацию.
 */
class GalleryDataAdapter(val context: Context, val dataSource: ArrayList<IndexModel>) : BaseAdapter(), AbsListView.OnScrollListener {


    // View Lookup cache
    @Suppress("ArrayInDataClass")
    data class ViewHolder(
        var titleTextView: TextView,
        var descrTextView: TextView,
        var shareButton: View,
        var downloadButton: View,
        var muteButton: CompoundButton,
        var pageViewController: GalleryItemViewPager,
        var removeButton: View,
    )

    /**
     * Indexed by list position, with null where no bound row is recorded. A recycled holder is
     * moved out of its old slot before it is stored in the new one, so each holder sits in at most
     * one slot.
     */
    val holders = ArrayList<ViewHolder?>()
    /**
     * Keyed by pager, so rebinding a recycled pager replaces its earlier GalleryPageListener
     * instead of adding a second one.
     */
    private val pageListeners = HashMap<GalleryItemViewPager, GalleryPageListener>()
    val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }

    /**
     * Follows dataSource directly, so an entry removed by DeleteItemAction drops out once
     * notifyDataSetChanged runs.
     */
    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    /**
     * The id is the position itself, so the rows after a deleted entry get new ids.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Either inflates a new row or reuses convertView, then resets per-row state and reloads the
     * order's index. Every listener is attached again on each bind, because a reused row may have
     * shown another order before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        val indexModel = getItem(position) as IndexModel
        val holder: ViewHolder?
        val rowView: View
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.gallery_row, parent, false)
            val titleTextView = rowView.findViewById(R.id.galleryItemTitle1) as TextView
            val descrTextView = rowView.findViewById(R.id.galleryItemTitle2) as TextView
            val share = rowView.findViewById(R.id.galleryItemShareButton) as View
            val download = rowView.findViewById(R.id.galleryItemDownloadButton) as View
            val delete = rowView.findViewById(R.id.galleryItemDeleteButton) as View
            val pager = rowView.findViewById(R.id.GalleryRowPager) as GalleryItemViewPager
            val volumeButton = rowView.findViewById(R.id.soundOnOffBt) as CompoundButton
            val tabLayout = rowView.findViewById(R.id.PagerTab) as TabLayout
            // The tabs are linked to the pager only when the row is inflated; reused rows keep
            // this link.
            tabLayout.setupWithViewPager(pager, false)
            holder = ViewHolder(
                titleTextView = titleTextView,
                descrTextView = descrTextView,
                shareButton = share,
                downloadButton = download,
                muteButton = volumeButton,
                pageViewController = pager,
                removeButton = delete,
            )
            rowView.tag = holder
            // Keeps holders indexed by position. An empty or occupied slot is filled in place.
            if (holders.size > position) {
                holders[position] = holder
            } else {
                while (holders.size < position) {
                    holders.add(null)
                }
                holders.add(position, holder)
            }
        } else {
            holder = convertView.tag as ViewHolder
            rowView = convertView
            // Example: a holder stored at slot 0 and reused for position 7 clears slot 0, pads the
            // list to size 8 and takes slot 7, so DeleteItemAction never finds a row that now
            // shows another order.
            val oldSlot = holders.indexOfFirst { it === holder }
            if (oldSlot >= 0) holders[oldSlot] = null
            while (holders.size <= position) {
                holders.add(null)
            }
            holders[position] = holder
        }
        val debugText = rowView.findViewById(R.id.debug_info) as TextView
        // Hidden on every bind so a reused row does not keep the previous order's debug text.
        debugText.visibility = View.GONE
        val volumeButton = holder.muteButton
        // The mute toggle starts unchecked, matching the muted pager state set just below.
        if (volumeButton.isChecked) {
            holder.muteButton.isChecked = false
        }
        val meta = indexModel.meta
        // A missing company name throws NullPointerException here.
        val company = meta.company!!
        // This integer keys both the order directory and the pager's metaId.
        val id = meta.id.getIntPartOfQR()
        holder.titleTextView.text = company
        val descriptionView = holder.descrTextView
        descriptionView.text = ""
        descriptionView.visibility = View.GONE
        val viewPager = holder.pageViewController
        viewPager.metaId = id
        viewPager.muted = true

        val viewPath = viewPager.context.getIDDirectoryURL(id)
        val indexPath = File(viewPath, "index.json").canonicalPath
        // A read or parse failure shows a dialog and yields null. The pager is then given an
        // empty adapter.
        val index = try {
            JsonFileReader.readJson(indexPath)
        } catch (e: Exception) {
            DialogManager.showDialog(
                    DialogManager(viewPager.context),
                    R.drawable.dialog_info,
                    getLocalizedString("json_parce_error"),
                    e.localizedMessage,
                    null,
                    10.0,
                    false
                )
            null
        }
        // Set even when null, so a reused pager drops the index of the order it showed before.
        viewPager.data = index
        if (index != null) {
            val imageVideoDataList = ArrayList<ImageVideoData>()
            if (viewPager.data != null) {
                // маркеры без файла маркера или без видео пропускаются
                index.arMap?.forEach { c ->
                    val isStreaming = index.meta.isStream?:false
                    val nIndex = index.mediaTable ?: return@forEach
                    val ciIndex = c.markerId
                    // Both indexes point into mediaTable. An index out of range makes getOrNull
                    // return null, and the marker is skipped instead of throwing.
                    val plainCiPath = nIndex.getOrNull(ciIndex) ?: return@forEach
                    val ciPath = File(viewPath, plainCiPath.relativePath).canonicalPath
                    val cmIndex = c.mediaContent.firstOrNull() ?: return@forEach
                    val videoContent = nIndex.getOrNull(cmIndex) ?: return@forEach
                    val plainMvPath = File(viewPath, videoContent.relativePath).canonicalPath
                    // The cloud link is used only for a streaming order that has one. Example:
                    // isStream false with a cloudLink set still plays the local file.
                    val movUrl = if (!isStreaming || videoContent.cloudLink == null) plainMvPath else videoContent.cloudLink;
                    // movUrl cannot be null here, because the cloud branch runs only when
                    // cloudLink is non-null. Every page starts muted, since viewPager.muted was
                    // set to true above.
                    imageVideoDataList.add(ImageVideoData(ciPath,movUrl!!, id, viewPager.muted, index))
                }
            }
            viewPager.adapter = GalleryPagerAdapter(viewPager.context, imageVideoDataList)
            // set the mode to show tabs as scrollable if there are more than 16 tabs
            if (imageVideoDataList.size > 16) {
                // Assumes the pager's grandparent holds PagerTabContainer with the PagerTab inside
                // it.
                val pagerContainer = viewPager.parent.parent as ViewGroup
                val tabContainer = pagerContainer.findViewById<View>(R.id.PagerTabContainer)
                val tabLayout = tabContainer.findViewById<TabLayout>(R.id.PagerTab)
                tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
                tabLayout.visibility =  View.VISIBLE
            } else if (imageVideoDataList.size == 1) {
                val pagerContainer = viewPager.parent.parent as ViewGroup
                val tabContainer = pagerContainer.findViewById<View>(R.id.PagerTabContainer)
                val tabLayout = tabContainer.findViewById<TabLayout>(R.id.PagerTab)
                tabLayout.visibility =  View.INVISIBLE
            } else {
                val pagerContainer = viewPager.parent.parent as ViewGroup
                val tabContainer = pagerContainer.findViewById<View>(R.id.PagerTabContainer)
                val tabLayout = tabContainer.findViewById<TabLayout>(R.id.PagerTab)
                tabLayout.tabMode = TabLayout.MODE_FIXED
                tabLayout.visibility =  View.VISIBLE
            }
            val pageListener = GalleryPageListener(viewPager)
            // put returns the listener already stored for this pager, and that one is detached
            // before the new one is added.
            pageListeners.put(viewPager, pageListener)?.let { viewPager.removeOnPageChangeListener(it) }
            viewPager.addOnPageChangeListener(pageListener)
            if (viewPager.adapter is GalleryPagerAdapter) {
                val pagerAdapter = viewPager.adapter as GalleryPagerAdapter
                val items = pagerAdapter.items
                // Both listeners capture the selected-page holder and the page list as they are at
                // bind time.
                val vc = viewPager.selectedPageHolder
                viewPager.shareListener = GalleryItemViewPager.ShareClickListener(vc, items)
            }
            if (viewPager.adapter is GalleryPagerAdapter) {
                val pagerAdapter = viewPager.adapter as GalleryPagerAdapter
                val items = pagerAdapter.items
                val vc = viewPager.selectedPageHolder
                viewPager.downloadListener = GalleryItemViewPager.SaveImageListener(vc, items)
            }
        } else {
            // An empty adapter keeps a reused pager from showing pages of an order bound earlier.
            val emptyAdapter = GalleryPagerAdapter(viewPager.context, ArrayList<ImageVideoData>())
            viewPager.adapter = emptyAdapter
            viewPager.downloadListener = GalleryItemViewPager.SaveImageListener(viewPager.selectedPageHolder, emptyAdapter.items)
        }
        // The pager itself handles the mute toggle.
        volumeButton.setOnCheckedChangeListener(viewPager)
        // просто получаем элемент списка
        val element = dataSource[position]
        // обработчик
        debugText.setOnClickListener(ToggleVisibilityClickListener(holder, debugText))
        // The callback toggles the debug panel and then rebuilds or clears its text.
        rowView.setOnTouchListener(LongPressTouchListener(rowView, Ref.ObjectRef(), 2, 2000) { _ ->
            // переключаем видимость отладочной информации
            if (debugText.visibility == View.VISIBLE){
                debugText.visibility = View.GONE;
            } else  {
                debugText.visibility = View.VISIBLE;
            }
            if (debugText.visibility == View.GONE) {
                // если нет то удвляем текст с дебаговой инфой
                debugText.text = ""
            } else {
                val meta = element.meta
                val orderDirPath = context.getIDDirectoryURL(meta.id.getIntPartOfQR())
                val mediaDir = File(orderDirPath)
                val media = element.mediaTable
                // These figures come from the JSON. Example: entry sizes 100 and 300 give a total
                // of 400 and a biggest entry of 300. A null table gives 0 and the path "/".
                val mediaSize = media?.sumOf { it.size.toLong() } ?: 0L
                val maxMediaItem = media?.maxByOrNull { it.size }
                val bigSize = maxMediaItem?.size?.toLong() ?: 0L
                val bigFile = maxMediaItem?.relativePath ?: "/";
                val cannPath = File(bigFile).invariantSeparatorsPath
                // The on-disk figures come from the order directory itself. Here "biggest" is the
                // first file in FileSizeComparator order.
                val cannFiles = mediaDir.allSubFiles().sortedWith(FileSizeComparator())
                val fileCount = cannFiles.size
                // An empty order directory gives a count of 0, an empty name and a size of 0
                // bytes.
                val fileName = cannFiles.firstOrNull()?.invariantSeparatorsPath ?: ""
                val bigFileSize = (cannFiles.firstOrNull()?.length() ?: 0L).humanReadableByteCount()
                val fileSize = cannFiles.sumOf { it.length() }.humanReadableByteCount()
                val sizeView = mediaSize.humanReadableByteCount()
                val numView = bigSize.humanReadableByteCount()
                val catName = ProductType.byCode[meta.category]
                val arMapCount = element.arMap?.size ?: 0
                val isStreamState = if (meta.isStream == true) {"Yes"} else {"No"}
                // Puts the JSON-declared sizes next to the sizes measured on disk, so the two can
                // be compared.
                val res = """
                        qr: "${meta.zone}/${meta.group}/${meta.id}"
                        category: "${catName}(${meta.category})"
                        markers: ${arMapCount}
                        hash: ${element.hash}
                        files size: $fileSize (count: $fileCount, biggest: $bigFileSize - $fileName)
                        totalSize json: $sizeView ($mediaSize)
                        biggestFile json: $numView ($bigSize - $cannPath)
                        is_stream: $isStreamState
                        created: ${meta.created}
                        modified: ${meta.modified}        
                        modified_to: ${meta.modifiedTo}
                        modified_limit: ${meta.modifiedLimit}
                        """.trimIndent()
                debugText.text = res
            }
            // The share button takes the panel's visibility after each toggle, so it shows only
            // while the panel is open.
            holder.shareButton.visibility = debugText.visibility
        })
        // Click share button listener
        shareButton@ run {
            // The listener receives the adapter and the whole IndexModel, not the pager's selected
            // page.
            val listener = ShareFilesClickListener(this, element)
            holder.shareButton.setOnClickListener(listener)
        }
        downloadButton@ run {
            // Reads the listener set during this bind.
            val listener = holder.pageViewController.downloadListener
            holder.downloadButton.setOnClickListener(listener)
        }
        removeButton@ run {
            // The position is captured at bind time. notifyDataSetChanged after a deletion rebinds
            // rows, so the remaining rows get listeners with their shifted positions.
            val listener = DeleteClickListener(this, element, position)
            holder.removeButton.setOnClickListener(listener)
        }

        // Return the completed view to render on screen
        return rowView
    }
}

/**
 * Runs the deletion of one order. It posts the delete signal and reports the event, stops the
 * playing page of the row at position, deletes the files for id, removes the entry, refreshes the
 * list and may reset the catalog cookie. The id is passed separately from element.
 */
class DeleteItemAction(
    private val element : IndexModel,
    private val owner: GalleryDataAdapter,
    private val position: Int,
    private val dialogManager: DialogManager,
    private val id: Int
) : () -> Unit {

    override operator fun invoke() {

        // The QR id is posted before any local state changes.
        AppConstants.SIGNAL_DELETE.postValue(element.meta.id)
        val info = element.meta
        "QR_DELETE".reportEvent(
                element.getStatParamsQR("cloud=${info.cloud}", null) as Map<String, Any>
            )
        // A position beyond holders, or a null slot, skips stopping playback.
        val currentHolderIndex = if (owner.holders.size > position) position else -1
        val currentHolder = if (currentHolderIndex > -1) owner.holders[currentHolderIndex] else null
        if (currentHolder != null) {
            val pager = currentHolder.pageViewController
            val currentItemIndex = pager.currentItem
            val currentPageAdapter = pager.adapter
            val galleryAdapter = currentPageAdapter as? GalleryPagerAdapter
            // Only the current page's player is stopped. getOrNull covers an empty pager, where
            // currentItem 0 has no item.
            val data = galleryAdapter?.items?.getOrNull(currentItemIndex)
            data?.player?.mediaPlayer?.stop()
        }
        dialogManager.context.deleteID(id, false)
        // A position beyond dataSource leaves the list unchanged, but the adapter is still
        // notified.
        if (owner.dataSource.size > position) {
            owner.dataSource.removeAt(position)
        }
        owner.notifyDataSetChanged()
        (dialogManager.context as? GalleryActivity)?.let {
            it.updateEmptyView()
            val cookie = AppConstants.PREF_COOKIE.loadBoolVar(false)
            val savedKey = AppConstants.PREF_KEY.loadStringVar("?")
            val key = info.number.toString()
            // The flag is cleared only when the saved key equals this order's number as text, and
            // "?" stands in when no key is saved. Example: saved "42" with number 42 clears it and
            // reconfigures the catalog icon.
            if (cookie && (savedKey == key)) {
                AppConstants.PREF_COOKIE.saveBoolVar(false)
                it.configureCatalogIcon()
            }
        }
    }

}
