/*
 * Gathers every AppItem sharing one product code into a ProductEntry, tracks which one is
 * selected, and turns the group into a ProductUpdate. Items enter through the constructor and
 * addItem, which rejects other codes. selectLatest must run to pick and sort them, and both build
 * lookups and toProductInfo read the resulting list. Equality and hashing are defined by that
 * ProductUpdate, so two entries are equal when they produce the same one.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.Analytics
import com.jetbrains.toolbox.ApplicationUtils
import com.jetbrains.toolbox.Channel
import com.jetbrains.toolbox.ItemResult
import com.jetbrains.toolbox.ItemVersion
import java.time.Instant

/**
 * Groups together all known items of a product.
 */
class ProductEntry(item: AppItem) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Entries whose selected item has the later release date sort first, since productB is
         * compared against productA. Ties fall through to the updated-and-release comparison, then
         * updated alone, then item ids when both exist, and otherwise product codes.
         */
        private val ORDER = object : Comparator<ProductEntry> {

            override fun compare(productA: ProductEntry, productB: ProductEntry): Int {
                val latest = productB.selected.releaseDate().compareTo(productA.selected.releaseDate())
                if (latest != 0) return latest

                // compare by updated and release date
                val byDate = compareByNullableItems(
                    productA.selected, productB.selected,
                    AppItem::updated, AppItem::releaseDate
                )
                if (byDate != 0) return byDate

                // compare items by updated date
                val byByVersion = compareByNullableItems(
                    productA.selected, productB.selected,
                    AppItem::updated
                )
                if (byByVersion != 0) return byByVersion

                // by item id only if present otherwise sort by parent product code
                return when {
                    productA.selected.itemId() != null && productB.selected.itemId() != null ->
                        productA.selected.itemId()!!.compareTo(productB.selected.itemId()!!)

                    else -> productA.selected.productCode().compareTo(productB.selected.productCode())
                }
            }

        }

        /**
         * The comparator used to order product entries.
         */
        val order: Comparator<ProductEntry> get() = ORDER

        // Reads two packed blobs; every entry is prefixed by its length, except the first one of each blob
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 4
            var key = 69
            var position = -1
            var lastBlob = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(data.substring(position, position + partLength)))
                position += partLength
                if (position < length) {
                    partLength = data[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                data = ""
                length = data.length
                partLength = 4
                key = 37
                position = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 96
                    2 -> 112
                    3 -> 75
                    4 -> 86
                    5 -> 126
                    else -> 79
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The first item's code fixes the product code that addItem accepts for the lifetime of the
     * entry.
     */
    val id: String = item.productCode()
    /**
     * Until selectLatest runs, this stays the constructor's item.
     */
    var selected = item
        private set
    val items = mutableListOf<AppItem>()
    private val channelsByItem = mutableMapOf<String, ItemResult?>()
    private var updateState = ProductState.UNKNOWN
    private var lastUpdated = Instant.EPOCH

    private val ignoredBuilds = mutableSetOf<String>()

    /**
     * The constructor's item always matches id, so the list starts non-empty.
     */
    init {
        addItem(item)
    }

    /**
     * Adds the item if the [item]'s code is the same as the one for all other items for the same product.
     */
    fun addItem(item: AppItem): Boolean {
        return if (id != item.productCode()) {
            false
        } else {
            items.add(item)
            true
        }
    }

    fun ignoreBuild(build: String) {
        ignoredBuilds.add(build)
    }

    /**
     * Selects the latest item.
     */
    fun selectLatest() {
        // The !! relies on the list being non-empty, which init provides; the choice of item and
        // the display order use two separate comparators.
        selected = items.minWithOrNull(AppItem.selectionComparator())!!
        // order the items
        items.sortWith(AppItem.sortComparator())
    }

    /**
     * Every item carries the entry's code, so an applicationType other than id always yields null.
     */
    fun findBuild(targetChannel: Channel?, applicationType: String, build: String): ItemVersion? {
        return items.find { it.productCode() == applicationType && it.build() == build }?.let {
            createChannelItem(targetChannel, it)
        }
    }

    /**
     * The build's entry in channelsByItem is passed along, or null when the build has none.
     */
    fun createChannelItem(targetChannel: Channel?, item: AppItem): ItemVersion =
        ItemVersion(
            targetChannel,
            item,
            channelsByItem[item.build()]
        )


    fun findPreviousBuild(build: String): AppItem? {
        // Only items whose version is at least build are considered. A candidate replaces the
        // current pick when nothing is picked yet, when the pick is inactive, or when the pick's
        // priority is higher. For build 2.0 with active items 1.0, 2.0 and 3.0 of equal priority,
        // 1.0 is skipped and 2.0 is picked and kept, so the matching build makes the result null.
        val itm = items.fold<AppItem, AppItem?>(null) { toSelect, item ->
            if ((toSelect == null || !toSelect.isActive() || toSelect.priority() > item.priority()) &&
                Version(build) <= Version(item.build())
            ) {
                item
            } else {
                toSelect
            }
        }

        return if (itm?.build() == build) {
            null
        } else {
            itm
        }
    }

    /**
     * Creates a [ProductUpdate] describing this entry.
     */
    fun toProductInfo(pending: Analytics? = null): ProductUpdate {
        // This local list shadows the field, which is why the chooser below names this.items.
        val items = items.map {
            ChannelItemDto(BuildInfo(it.productCode(), it.versionName(), it.releaseDate(), it.build()))
        }
        return ProductUpdate(
            "${strings[0]}${selected.productCode()}",
            FeedItem.from(selected),
            false,
            selected.isEnabled(),
            selected.versionName(),
            ApplicationUtils.pendingState(pending?.stateOf(selected)), selected.productCode(), items,
            ignoredBuilds.toList(),
            OpenFeedItem.chooserFor(this.items.minByOrNull { it.maturity().rank() }!!),
            PlatformInfo()
        )
    }

    /**
     * Equality builds a full ProductUpdate for both sides with no pending analytics, so it costs
     * two toProductInfo calls and ignores state that ProductUpdate doesn't carry.
     */
    override fun equals(other: Any?) = if (other !is ProductEntry) {
        false
    } else {
        this.toProductInfo() == other.toProductInfo()
    }

    /**
     * Hashing derives from the same ProductUpdate, which keeps it consistent with equals.
     */
    override fun hashCode() = toProductInfo().hashCode()
}
