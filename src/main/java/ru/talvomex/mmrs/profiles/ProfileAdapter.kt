/*
 * Flattens packs of profile rows, grouped by SectionType, into the single row list a RecyclerView
 * shows: header packs first, then the packs of the selected section, with pairing data for product
 * rows and a load-more row kept only at the end. addItem and setSection both change state and then
 * call rebuildItems. rebuildItems snapshots the old rows as (index, type, key) triples, rebuilds
 * items, and sends removals and insertions from the difference. While items is empty, a single
 * placeholder row of view type -1 is reported.
 */
package ru.talvomex.mmrs.profiles

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.activation.BuildType
import app.profile.ui.BaseProfileHolder
import app.profile.ui.ContactsViewHolder
import app.profile.ui.DescriptionViewHolder
import app.profile.ui.EmptyViewHolder
import app.profile.ui.FeedbackViewHolder
import app.profile.ui.HeaderViewHolder
import app.profile.ui.TabbedPageHolder
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString

open class ProfileAdapter(
    header: ProfileAdapterItemsPack
): RecyclerView.Adapter<BaseProfileHolder>() {

    /**
     * Sort keys for removeDuplicates: packs are ordered by page, then by time, so packs of one
     * page sit together and the one with the greatest time comes last.
     */
    object SectionKeyGetter : (ProfileAdapterItemsPack) -> Comparable<*>? {
        override fun invoke(it: ProfileAdapterItemsPack): Comparable<*>? {
            return it.page
        }
    }

    object SectionValueGetter : (ProfileAdapterItemsPack) -> Comparable<*>? {
        override fun invoke(it: ProfileAdapterItemsPack): Comparable<*>? {
            return it.time
        }
    }

    /**
     * addItem replaces this whenever a pack with branch HEADER arrives, so it holds the latest
     * header pack, not necessarily the constructor's.
     */
    var header = header
        private set
    val items = ArrayList<ProfileAdapterItem>()
    val itemsBySection = LinkedHashMap<SectionType, MutableList<ProfileAdapterItemsPack>>()
    /**
     * Selects which section's packs rebuildItems appends after the header rows; inside the class
     * only setSection assigns it.
     */
    var section = SectionType.PRODUCTS
        private set

    /**
     * Must stay below the field initializers. Kotlin runs them in source order, and initSections
     * reaches items, itemsBySection and section through addItem and rebuildItems, so those fields
     * would still be null above this point.
     */
    init {
        initSections()
        val itemCount = items.size
        Log.w("loadingPhotos", "new ProfileAdapter() $this data(${itemCount}): ${items.map { it.type }}")
    }

    /**
     * An empty list still reports one row, the placeholder. It pairs with view type -1, which
     * onCreateViewHolder sends to the unknown_item layout.
     */
    final override fun getItemCount(): Int = if (items.isEmpty()) 1 else items.size

    final override fun getItemViewType(position: Int) = if (items.isEmpty()) -1 else items.getOrNull(position)?.type ?: -1

    final override fun onBindViewHolder(
        holder: BaseProfileHolder,
        position: Int
    ) {
        // getOrNull leaves the placeholder row unbound, because position 0 has no item while the
        // list is empty.
        items.getOrNull(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * Orders triples by list index: insertions go out in ascending position, removals (Second) in
     * descending position, so each notified index is still valid when it is applied.
     */
    class IdComparatorFirst: Comparator<Triple<Int, Int, String>> {
        override fun compare(a: Triple<Int, Int, String>, b: Triple<Int, Int, String>) =
            compareValues(a.first, b.first)
    }
    class IdComparatorSecond: Comparator<Triple<Int, Int, String>> {
        override fun compare(a: Triple<Int, Int, String>, b: Triple<Int, Int, String>) =
            compareValues(b.first, a.first)
    }

    object ItemLabelMapper : (Triple<Int, Int, String>) -> CharSequence {
        override fun invoke(it: Triple<Int, Int, String>): CharSequence {
            return "${it.first}.${it.second}.${it.third}"
        }
    }

    /**
     * rebuildItems reads this as the page total to assume when the first section pack has no
     * pagesTotal: 1 with a header row, 0 without.
     */
    open val hasHeaderRow: Boolean
        get() = true

    /**
     * Snapshot of (index, type, key) before rebuilding. A row whose index shifts counts as one
     * removal plus one insertion. An empty list stands as its placeholder row (0, -1, "").
     */
    private fun rebuildItems() {
        val branchesBeforeList = items.mapIndexed { index, l ->
            Triple(
                index,
                l.type,
                l.key
            )
        }.ifEmpty { listOf(Triple(0, -1, "")) }
        // Header packs are deduplicated and flattened first, so header rows come before section
        // rows and the later start index equals the header row count.
        items.clear()
        itemsBySection[SectionType.HEADER]?.let {
            it.removeDuplicates()
            it.map{it.items}.forEach{items.addAll(it)}
        }
        // A value that is not an integer skips this check. When it is 1 in a release build, the
        // method returns with only header rows plus the 104 row, before any section rows are added
        // and before the notify step at the end.
        getLocalizedString("feature_profiles_2_disabled").toIntOrNull()?.also{
            if(it==1 && QrActivator.buildType == BuildType.RELEASE) {
                // Убираем "Загрузить ещё" (107) и показываем заглушку (104)
                items.removeAll { it.type == 107 }
                items.add(ProfileAdapterItem(104))
                return
            }
        }
        itemsBySection[section]?.let { sectionPacks ->
            sectionPacks.removeDuplicates()
            // start is the index of the first section row. The loop also visits header rows, which
            // get negative offsets. Example: with 3 header rows and 5 section rows, start is 3 and
            // total is 8, section rows get positionInBranch 0 to 4, and every row gets
            // totalInBranch 5.
            val start = items.size
            sectionPacks.map{it.items}.forEach{
                items.addAll(it)
            }
            val total = items.size
            items.forEachIndexed { index, it ->
                it.positionInBranch = index - start
                it.totalInBranch = total - start
                // 106 — товар
                if (it.type == 106) {
                    // An odd offset pairs a product with the row just before it, so offsets 0 and
                    // 1, then 2 and 3, swap names and prices. index - 1 never falls below start
                    // here, and a negative offset never gives 1 with Kotlin's %.
                    if ((index - start) % 2 == 1) {
                        // Если текущий товар не первый в паре
                        items[index - 1].takeIf {
                            // Если предыдущий - тоже товар
                            it.type == 106
                        }?.also {prev->
                            // Заполним наименование и цену соседнего товара
                            it.productData?.neighborName = prev.productData?.name
                            it.productData?.neighborPrice = prev.productData?.formatPrice()
                            prev.productData?.neighborName = it.productData?.name
                            prev.productData?.neighborPrice = it.productData?.formatPrice()
                        }
                    }
                }
            }
            val firstPageOrigin = sectionPacks.firstOrNull()
            // This page total is compared below against a row count; when the first pack has none,
            // hasHeaderRow decides the fallback.
            val paginationPaging = firstPageOrigin?.pagesTotal ?: if (hasHeaderRow) 1 else 0
            // Тут определим, сколько реально загружено
            var reallyLoadedCount = 0
            sectionPacks.forEach {
                reallyLoadedCount += it.items.size
            }
            val startIndex = items.size - reallyLoadedCount
            val endIndex = startIndex + reallyLoadedCount
            // endIndex equals items.size here, so every load-more row except one in the final slot
            // is dropped, header rows included. Example: 2 header rows and two packs of 3 rows,
            // each pack ending in 107, give 8 rows; the 107 at index 4 goes and the one at index 7
            // stays.
            val itemsWithRightTab = items.filterIndexed { index, item ->
                // Элемент не последний
                // и имеет тип "Загрузить ещё" (107)
                index < endIndex - 1 && item.type == 107
            }
            // Удалим лишние элементы "Загрузить ещё"
            items.removeAll(itemsWithRightTab)
            // Если реально загружено меньше, чем всего в выбранном табе
            if (reallyLoadedCount < paginationPaging) {
                // A load-more row already in the last slot is reused and only retagged with the
                // section code, so the list never ends with two of them.
                if (items.lastOrNull()?.type == 107) {
                    // Последний элемент уже "Загрузить ещё": привяжем его к текущему табу
                    items.lastOrNull()?.branchRaw = section.code
                } else {
                    // The page uses integer division of the loaded row count by 100, so 250 loaded
                    // rows give page 2.
                    items.add(
                        // Добавим "Загрузить ещё"
                        ProfileAdapterItem(107).apply {
                            // Для привязки к разделу (табу)
                            branchRaw = section.code
                            // Профиль берём у первого элемента списка, у которого он есть
                            profileData = items.firstOrNull{it.profileData!=null}?.profileData
                            // Загружаем следующую страницу
                            page = reallyLoadedCount/100
                        }
                    )
                }
            }
        }
        val linkList = items.mapIndexed { index, item ->
            Triple(
                index,
                item.type,
                item.key
            )
        }.ifEmpty { listOf(Triple(0, -1, "")) }
        Log.w("ProfileAdapterB", "buildList ${
            linkList.filter { it !in branchesBeforeList }.joinToString(transform = ItemLabelMapper)
        }")
        // Rows are compared by index, type and key together, so unchanged rows send no
        // notification. Removals go first, on the old positions, then the insertions.
        branchesBeforeList.filter { it !in linkList }.sortedWith(IdComparatorSecond()).forEach { notifyItemRemoved(it.first) }
        linkList.filter { it !in branchesBeforeList }.sortedWith(IdComparatorFirst()).forEach { notifyItemInserted(it.first) }
    }

    /**
     * Every branch inflates with attachToRoot false and casts the root to ConstraintLayout, so a
     * layout with any other root type throws ClassCastException. Unlisted types, including the
     * placeholder's -1, get a plain BaseProfileHolder on unknown_item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseProfileHolder {
        return when (viewType) {
            104 -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.profile_maybe_stores, parent, false) as ConstraintLayout)
            100 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_head_item, parent, false) as ConstraintLayout).let { layout ->
                HeaderViewHolder(layout).apply {
                    container = layout
                    itemId = -2
                    itemHash = ""
                    lastHash = "?"
                }
            }
            101 -> (LayoutInflater.from(parent.context).inflate(R.layout.product_carousel_item, parent, false) as ConstraintLayout).let { layout ->
                PhotoCarouselViewHolder(layout).apply {
                    container = layout
                    boundId = -1
                    boundHash = ""
                }
            }
            102 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_description_item, parent, false) as ConstraintLayout).let { layout ->
                DescriptionViewHolder(layout).apply {
                    container = layout
                    itemId = -2
                    itemHash = ""
                }
            }
            103 -> (LayoutInflater.from(parent.context).inflate(R.layout.tabbed_page_item, parent, false) as ConstraintLayout).let { layout ->
                TabbedPageHolder(layout).apply {
                    container = layout
                    lastTabIndex = -1
                }
            }
            105 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_contacts_item, parent, false) as ConstraintLayout).let { layout ->
                ContactsViewHolder(layout).apply {
                    container = layout
                    itemId = -1
                    itemHash = ""
                }
            }
            107 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_load_more_item, parent, false) as ConstraintLayout).let { layout ->
                ProfileScreen(layout).apply { container = layout }
            }
            106 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_product_item, parent, false) as ConstraintLayout).let { layout ->
                ProfileProductViewHolder(layout).apply {
                    container = layout
                    boundId = -1
                    productViews = emptyMap()
                }
            }
            108 -> (LayoutInflater.from(parent.context).inflate(R.layout.feedback_item, parent, false) as ConstraintLayout).let { layout ->
                ProfileItemFeedbackViewHolder(layout).apply { container = layout }
            }
            109 -> EmptyViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.profile_empty_item, parent, false) as ConstraintLayout
            )
            1085 -> (LayoutInflater.from(parent.context).inflate(R.layout.profile_feedback_item, parent, false) as ConstraintLayout).let { layout ->
                FeedbackViewHolder(layout).apply { container = layout }
            }
            else -> BaseProfileHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.unknown_item, parent, false) as ConstraintLayout
            )
        }
    }

    /**
     * rebuildItems writes code into a load-more row's branchRaw to tie that row to the selected
     * section.
     */
    enum class SectionType(val code: Int){
        HEADER(-1),
        PRODUCTS(0),
        FEEDBACK(1),
        FOOTER(-2)
    }

    /**
     * Resets every section to an empty list, then adds the current header pack to its own branch,
     * which also rebuilds and notifies. Calling it again drops every pack added before.
     */
    fun initSections(){
        SectionType.values().forEach {
            itemsBySection[it] = mutableListOf()
        }
        addItem(header)
    }

    /**
     * Sorting reorders the stored list in place, with null keys first. Example: packs (page 1,
     * time 5), (page 1, time 9), (page 2, time 3) keep that order, and only (page 1, time 5) is
     * removed.
     */
    private fun MutableList<ProfileAdapterItemsPack>.removeDuplicates() {
        sortWith(compareBy(
            SectionKeyGetter,
            SectionValueGetter
        ))
        // Из соседних пачек с одной и той же страницей оставляем последнюю
        val duplicates = ArrayList<ProfileAdapterItemsPack>()
        for (i in 1 until size) {
            if (this[i-1].page == this[i].page) {
                duplicates.add(this[i-1])
            }
        }
        removeAll(duplicates)
    }

    companion object {
        /**
         * The lock covers only the assignment. rebuildItems runs outside it and sends RecyclerView
         * notifications, which RecyclerView expects on the main thread.
         */
        fun ProfileAdapter.setSection(sectionType: SectionType) {
            synchronized(this) {
                section = sectionType
            }
            rebuildItems()
        }

        /**
         * The pack goes into the list of its branch, and every SectionType has one after
         * initSections. A HEADER pack also replaces header. Each call rebuilds and notifies at
         * once.
         */
        fun ProfileAdapter.addItem(data: ProfileAdapterItemsPack) {
            itemsBySection[data.branch]?.add(data)
            if (data.branch == SectionType.HEADER) header = data
            rebuildItems()
        }
    }
}
