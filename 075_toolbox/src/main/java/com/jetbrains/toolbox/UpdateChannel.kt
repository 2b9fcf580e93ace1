/*
 * Groups ItemId values that share one name into a channel, tracks the newest of them as the latest
 * item, and serialises the channel into an fR request object. Items enter through the constructor
 * and addItem; selectLatest must run after any additions for latestItem and the list order to
 * reflect them. findEntry and findCandidate search the list. buildRequest reads the list, the
 * latest item, the status, the update time and the tags, and equals and hashCode compare channels
 * by that serialised form.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class UpdateChannel(item: ItemId) : ArtifactRegistry() {
    private val channelId = item.getName()

    /**
     * Never empty: init adds the constructor item, whose name is channelId by definition, so it
     * always passes the addItem check.
     */
    private val items = mutableListOf<ItemId>()

    private var latestItem = item

    init {
        addItem(item)
    }

    /**
     * Returns false and ignores items whose name differs from channelId. Otherwise it returns the
     * result of the list add, which accepts duplicates.
     */
    fun addItem(item: ItemId) = if (channelId == item.getName()) items.add(item) else false

    /**
     * maxWith cannot fail here because items always holds the constructor item. The sort that
     * follows puts the list in sortComparator order for later scans.
     */
    fun selectLatest() {
        latestItem = items.maxWith(ItemId.maxComparator)!!
        items.sortWith(ItemId.sortComparator)
    }

    /**
     * Returns null when the properties do not convert to an ItemId or when no item is the same
     * product. Otherwise it pairs the first matching item, in list order, with the location.
     */
    fun findEntry(location: ChannelLocation, properties: fR): EntryPair? {
        val id = ArtifactRegistry.toItemId(properties) ?: return null
        items.let { list ->
            for (y in list) if (y.isSameProduct(id)) return createEntry(location, y)
        }
        return null
    }

    /**
     * The ItemGroup is looked up in details by title and is null when that title has no entry.
     */
    fun createEntry(location: ChannelLocation, item: ItemId) = EntryPair(location, item, details[item.getTitle()])

    fun getItems(): List<ItemId> {
        return items
    }

    fun getChannelId(): String {
        return channelId
    }

    fun getLatestItem(): ItemId {
        return latestItem
    }

    /**
     * Considers only items whose title is greater than version by Version.compareTo. Among those,
     * it replaces the current pick when the pick is invalid or has more revisions. With version
     * 1.0 and items 1.1 (5 revisions) then 1.2 (3 revisions), 1.1 is picked first and then
     * replaced by 1.2. Returns null when no title is greater.
     */
    fun findCandidate(version: String): ItemId? {
        var best: ItemId? = null
        items.let { list ->
            for (x in list) {
                val current = best
                if (current == null || !current.isValid || current.getRevisionCount() > x.getRevisionCount()) {
                    if (Version(version).compareTo(Version(x.getTitle())) < 0) {
                        best = x
                    }
                }
            }
        }
        return best
    }

    private val details = mutableMapOf<String, ItemGroup>()

    private var state = ChannelStatus.UNKNOWN

    private var updatedAt = Instant.EPOCH

    private val tags = mutableSetOf<String>()

    fun addTag(tag: String) {
        tags.add(tag)
    }

    fun matchesChannel(properties: fR): Boolean {
        // getBoolean is called with true as its fallback, and a true result rejects the properties
        // outright. Otherwise the channel matches when the strings[23] value equals channelId.
        if (getBoolean(properties.a(strings[16]), true)) return false
        return getString(properties.a(strings[23])) == channelId
    }

    fun buildRequest(itemRegistry: ItemRegistry? = null): fR {
        items.let { list ->
            var earliest: ItemId? = null
            val entries = mutableListOf<fN>()
            for (x in list) {
                entries.add(
                    objectOf(
                        strings[1] to objectOf(
                            strings[12] to x.getName(),
                            strings[13] to x.getPrefixedName(),
                            strings[11] to x.getVersion(),
                            strings[9] to x.getTitle(),
                            strings[14] to objectOf()
                        )
                    )
                )
                // The strict comparison keeps the first item on ties, so earliest is the
                // lowest-revision item in list order.
                if (earliest == null || earliest.getRevisionCount() > x.getRevisionCount()) {
                    earliest = x
                }
            }

            val latest = latestItem
            val result = propertiesOf(latest)
            result.a(strings[20], strings[18] + latest.getName())
            result.a(strings[25], false)
            val status = buildObject()
            status.a(strings[5], UpdateManager2.stateCodec.encode(state))
            val expired = arrayFrom()
            items.let { allItems ->
                for (x in allItems) {
                    // Only enabled items with an expiry date are checked. An item counts as
                    // expired when that date is before the calendar date of updatedAt in
                    // ZoneHolder.zone.
                    val expiryDate = if (x.isEnabled()) x.getExpiryDate() else null
                    if (expiryDate != null) {
                        if (expiryDate < LocalDate.from(updatedAt.atZone(ZoneHolder.zone))) {
                            expired.g(x.getTitle())
                        }
                    }
                }
            }
            // The expired array is attached only when at least one title was collected.
            if (!expired.isNullOrEmpty()) {
                status.c(strings[3], expired)
            }
            result.c(strings[6], status)
            result.a(strings[8], latest.getPrefixedName())
            // Registry data is merged only when a registry is passed; equals and hashCode call
            // this method without one.
            itemRegistry?.apply {
                ArtifactRegistry.fill(this.getEntryById(latest), result)
            }
            result.a(strings[10], latest.getName())
            result.c(strings[4], arrayFrom(entries))
            // Tags are sorted first so the same set always serialises the same way, which equals
            // and hashCode rely on.
            if (tags.isNotEmpty()) {
                result.c(
                    strings[22],
                    arrayFrom(
                        tags.sorted().map { x: String -> x.toElement() }
                    )
                )
            }
            if (earliest != null) {
                result.c(strings[19], propertiesOf(earliest))
            }
            return result
        }
    }

    /**
     * Two channels are equal when their requests built without a registry are equal. Both requests
     * are rebuilt on every call, which makes this comparison costly.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is UpdateChannel) return false
        return this.buildRequest() == other.buildRequest()
    }

    override fun hashCode(): Int {
        return buildRequest().hashCode()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Orders channels newest first by the full version of their latest item.
         */
        val ordering: Comparator<UpdateChannel> = compareByDescending { x ->
            x.latestItem.getFullVersion()
        }

        // The string table is stored as two packed segments, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(27)
            val count = unpack("", 13, 16, table, 0)
            unpack("", 11, 111, table, count)
            return table as Array<String>
        }

        /**
         * Reads the chunks the same way as in DownloadTask and returns the next free slot for the
         * second segment.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
            }
        }

        /**
         * A one-character chunk is XORed with 0x42 before decoding.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        /**
         * The masks cycle every seven characters and are combined with the segment key before the
         * XOR.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 107
                    2 -> 114
                    3 -> 111
                    4 -> 126
                    5 -> 41
                    else -> 66
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
