/*
 * Groups Defaults2 items that share one product code and derives display and lookup results from
 * them. The constructor item fixes productCode and becomes the first entry of items, and addItem
 * accepts only items with that code. selectLatest picks current and sorts items. buildInfo then
 * summarises current together with every item into an ItemDetails, which equals and hashCode also
 * compare. Channel lookups pair an item with a ChannelInfo and with the patch set stored under its
 * build.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.TaskRegistry
import com.jetbrains.toolbox.ChannelInfo
import com.jetbrains.toolbox.ChannelSnapshot
import com.jetbrains.toolbox.IconResolver
import com.jetbrains.toolbox.PatchSet
import java.time.Instant

public class ProductUpdates(item: Defaults2) {
    public val productCode: String = item.productCode
    public var current: Defaults2 = item
        private set

    public val items: MutableList<Defaults2> = mutableListOf()
    private val channels: MutableMap<String, PatchSet> = mutableMapOf()
    private var state: Status = Status.UNKNOWN
    private var timestamp: Instant = Instant.EPOCH
    private val skippedBuilds: MutableSet<String> = mutableSetOf()

    init {
        addItem(item)
    }

    /**
     * Append item with product code equal to the base item.
     */
    public fun addItem(item: Defaults2): Boolean {
        // A mismatched code returns false and leaves items unchanged; duplicates are not filtered,
        // so the same item can be stored twice.
        if (productCode != item.productCode) return false
        items.add(item)
        return true
    }

    public fun addSkippedBuild(build: String) {
        skippedBuilds.add(build)
    }

    /**
     * Make the first item in selection order current and sort the items.
     */
    public fun selectLatest() {
        // current is chosen before sorting, so it depends only on selectionComparator, and on ties
        // the first minimal item in the existing order wins; the !! needs items to be non-empty,
        // which the init block provides.
        this.current = items.minWithOrNull(Defaults2.selectionComparator())!!
        items.sortWith(Defaults2.sortComparator())
    }

    public fun buildInfo(pending: TaskRegistry? = null): ItemDetails {
        // One ItemEntry per item, in the present order of items.
        val info = items.map {
            ItemBuildInfo(
                name = it.productCode,
                version = it.version,
                channel = it.channel,
                build = it.build)
        }.map { ItemEntry(it) }
        val i = current
        var id = "${strings[4]}${i.productCode}"
        var releaseInfo = ReleaseInfo.from(i)

        // With pending null the icon is resolved from null; feedEntries come from the item with
        // the lowest hostedFeedEntry.order, the first one on ties.
        return ItemDetails(
            id = id,
            releaseInfo = releaseInfo,
            allowRightClick = false,
            isEnabled = i.isEnabled,
            version = i.version,
            iconResourceUri = IconResolver.resolve(pending?.taskFor(i)),
            displayName = i.productCode,
            items = info,
            skippedBuilds = skippedBuilds.toList(),
            feedEntries = FeedEntry.from(items.minByOrNull { it.hostedFeedEntry.order }!!),
            history = StatusWrapper(),
        )
    }

    public fun findChannelItem(targetChannel: ChannelInfo?, applicationType: String, build: String): ChannelSnapshot? {
        // Returns null when no item matches both code and build; items added through addItem all
        // share productCode, so any other applicationType finds none of them.
        return items.firstOrNull { item -> item.productCode == applicationType && item.build == build }?.let { item ->
            createChannelItem(targetChannel, item)
        }
    }

    /** Create ChannelSnapshot for snapshot [Defaults2] on [ChannelInfo] */
    public fun createChannelItem(targetChannel: ChannelInfo?, item: Defaults2): ChannelSnapshot {
        // targetChannel is passed through even when null, and the patch set is null when channels
        // holds nothing for item.build.
        return targetChannel.let { channel ->
            ChannelSnapshot(channel, item, channels[item.build])
        }
    }

    /** Find the preferred item whose build is not older than [build].
     * Return null if no such item was found or if its build equals [build]. */
    public fun findLatestBefore(build: String): Defaults2? {
        var latest: Defaults2? = null
        for (item in items) {
            // An item replaces latest when its build is not older than build and either nothing is
            // chosen yet, latest is not preferred, or latest has the higher rank. For build 10
            // with items 9, 10 (preferred, rank 2) and 11 (preferred, rank 1), the result is 11;
            // with only the first two, 10 is chosen and then dropped as equal.
            if ((latest == null || !latest.isPreferred || latest.rank > item.rank) && Version(build) <= Version(item.build)) {
                latest = item
            }
        }
        return if (latest?.build == build) null else latest
    }

    /**
     * Equality and hashing both rebuild ItemDetails without pending tasks, so they agree but cost
     * a full buildInfo per call.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is ProductUpdates -> buildInfo(null) == other.buildInfo(null)
            else -> false
        }
    }

    override fun hashCode(): Int {
        return buildInfo(null).hashCode()
    }

    public companion object {
        private val strings: Array<String> = decodeStrings()

        /** Default comparator */
        public val comparator: Comparator<ProductUpdates> = ItemComparator2

        /** Unpacks the string table: each packed text holds length-prefixed encoded parts. */
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>()
            for ((packed, firstLength, key) in listOf(Triple("", 15, 96), Triple("", 4, 31))) {
                var start = 0
                var length = firstLength
                while (true) {
                    result.add(decode(key, packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    // After each part, one char holds the next part's length: firstLength 3 on a
                    // 7-char text takes chars 0–2, reads a length from char 3 and, if that is 3,
                    // takes chars 4–6 and stops at 7.
                    length = packed[start].code
                    start++
                }
            }
            return result.toTypedArray()
        }

        private fun decode(key: Int, part: String): String {
            val chars = part.toCharArray()
            // Single-char parts get an extra XOR first; then every char is XORed with key combined
            // with a mask chosen by index modulo 7, and the result is interned.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 76
                    1 -> 84
                    2 -> 13
                    3 -> 53
                    4 -> 32
                    5 -> 81
                    else -> 91
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
