/*
 * Wraps an fR node and exposes its fields as typed properties: strings, numbers, flags, dates and
 * wrappers such as ProductSettings, LinkInfo, PatchDescriptor, SdkEntry, BuildVersion and
 * Revision. Keys come by position from a string table the companion builds once, and values are
 * read through ItemUtils helpers, with getPath for nested lookups. No value is cached, so every
 * getter reads the node again on each call. getSettingsNode can rewrite one entry through
 * CachedValueParser, and platform encodes a node with ConfigCodec. equals and hashCode use the
 * wrapped node, while isSameItem compares only title and displayName.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W7
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Typed accessors over the wrapped node.
 */
class Item(private val node: fR) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Shared comparators exposed as statics for Java callers, taken from the singleton
         * instances of the comparator classes.
         */
        @JvmStatic
        val nameComparator: Comparator<Item> = NameComparator.instance

        @JvmStatic
        val versionComparator: Comparator<Item> = VersionComparator2.instance

        @JvmStatic
        val dateComparator: Comparator<Item> = DateComparator.instance

        /** Restores the string table used by this class. */
        private fun decodeStrings(): Array<String> {
            // Forty-eight slots filled in chunk order; the property getters depend on these exact
            // positions.
            val table = arrayOfNulls<String>(48)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 10
            var key = 14
            var index = -1
            var lastPart = false
            // Same two-source chunk walk as in AppInfoLite, here with starting lengths 10 and 6
            // and keys 14 and 56.
            while (true) {
                index++
                table[count++] = decode(key, unmask(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                length = source.length
                chunkLength = 6
                key = 56
                index = -1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR.
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles every seven positions; at position 1 with key 14 the mask is 14
                // xor 120 = 118.
                val salt = when (i % 7) {
                    0 -> 87
                    1 -> 120
                    2 -> 44
                    3 -> 60
                    4 -> 108
                    5 -> 57
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    // --- Top-level ---
    val isValid: Boolean get() = title != "" && subtitle != "" && capabilities.hasIdentifier()
    val title: String get() = ItemUtils.getString(node.a(strings[19]))
    val subtitle: String get() = ItemUtils.getString(node.a(strings[41]))
    val labels: List<String> get() {
        // A missing array gives an empty list, and mapNotNull drops entries whose inner key or t()
        // value is null.
        val arr = node.a(strings[0]) ?: return emptyList()
        return arr.mapNotNull { it.a(strings[35])?.t() }
    }
    /**
     * Falls back to a second key when the first reads as empty.
     */
    val displayName: String get() = ItemUtils.getString(node.a(strings[11])).ifEmpty { ItemUtils.getString(node.a(strings[40])) }
    /**
     * depth, serial, level and attributes all start from the same first-level key.
     */
    val depth: String get() = ItemUtils.getString(ItemUtils.getPath(node, strings[17], strings[22]))
    val serial: Long get() = ItemUtils.getLong(ItemUtils.getPath(node, strings[17], strings[27]))
    val label: String get() = ItemUtils.getString(node.a(strings[39]), "")
    val level: Int get() = ItemUtils.readInt(ItemUtils.getPath(node, strings[17], strings[29]))
    val options: fR get() = ItemUtils.toMutableObject(ItemUtils.getPath(node, strings[42], strings[47]))
    /**
     * The second argument to getBoolean is true; this flag decides whether date parse failures are
     * logged.
     */
    val isVerbose: Boolean get() = ItemUtils.getBoolean(ItemUtils.getPath(node, strings[31], strings[9]), true)
    val date: LocalDate?
        get() = try {
            // ISO_DATE accepts a plain year-month-day value, with or without an offset; any
            // failure returns null.
            LocalDate.parse(ItemUtils.getString(ItemUtils.getPath(node, strings[23], strings[16])), DateTimeFormatter.ISO_DATE)
        } catch (e: Throwable) {
            if (isVerbose) {
                // The message embeds description, which reads several more fields.
                W7.i.a(strings[7] + description + strings[26] + e)
            }
            null
        }
    val dateLabel: String
        get() = ItemUtils.getString(
            ItemUtils.getPath(node, strings[23], strings[32]),
            ItemUtils.getString(node.a(strings[43]))
        )
    /**
     * fullName and buildName both fall back to title when their own keys yield nothing.
     */
    val fullName: String get() = ItemUtils.getString(node.a(strings[3]), title)
    val buildName: String get() = ItemUtils.getString(node.a(strings[34]), title)
    val displayTitle: String get() = fullName + " " + subtitle
    /**
     * This is fullName, a space and subtitle, then a table string and displayName; toString and
     * the date log message reuse it.
     */
    val description: String get() = fullName + " " + subtitle + strings[33] + displayName

    // --- Sub-objects ---
    val properties: ProductSettings? get() = ItemUtils.toObject(node.a(strings[24]))?.let { ProductSettings(it) }
    val links: LinkInfo?
        get() {
            val nested = node.a(strings[15]) ?: return null
            // A missing child or a failing d() check gives null instead of a LinkInfo.
            return if (nested.d()) LinkInfo(ItemUtils.toObject(nested)) else null
        }
    val capabilities: PatchDescriptor get() = PatchDescriptor(ItemUtils.toObject(node.a(strings[44])))
    val arrayEntries: List<SdkEntry>
        get() = ItemUtils.asArray(ItemUtils.asObject(node.a(strings[8])).a(strings[37])).map { SdkEntry(ItemUtils.toObject(it)) }
    val arrayLinks: List<SdkEntry>
        get() = ItemUtils.asArray(ItemUtils.asObject(node.a(strings[30])).a(strings[14])).map { SdkEntry(ItemUtils.toObject(it)) }
    val priority: Int get() = ItemUtils.getInt(node.a(strings[6]))
    val details: BuildVersion get() = BuildVersion(detailsNode)
    /**
     * staged and count build a new BuildVersion or Revision on every read.
     */
    val staged: Int get() = details.number
    val detailsNode: fR get() = ItemUtils.asObject(node.a(strings[20]))
    val stats: Revision get() = Revision(statsNode)
    val count: Int get() = stats.size
    val statsNode: fR get() = ItemUtils.asObject(node.a(strings[13]))
    val attributes: fR get() = ItemUtils.asObject(ItemUtils.asObject(node.a(strings[17])).a(strings[45]))
    val timestamp: Instant?
        get() = try {
            val dt = LocalDateTime.from(
                DateTimeFormatter.ISO_DATE_TIME.parse(ItemUtils.getString(node.a(strings[38]), ""))
            )
            // Applies the offset the system zone has right now, which can differ from its offset
            // at the parsed moment.
            dt.toInstant(OffsetDateTime.now().offset)
        } catch (e: Throwable) { null }
    val rawMetadata: fR get() = ItemUtils.asObject(node.a(strings[4]))
    val rawPropertiesObject: fR get() = ItemUtils.asObject(node.a(strings[36]))
    val action: fQ get() = ItemUtils.asArray(ItemUtils.asObject(node.a(strings[21])).a(strings[18]))

    // --- Serialization ---
    fun getSettingsNode(online: Boolean = false): fR {
        // When online, the node returned by C() gets the string under this key replaced by
        // CachedValueParser.parseEntry's result; otherwise the wrapped node itself is returned.
        if (online) {
            val copy = node.C()
            val raw = ItemUtils.getString(copy.a(strings[28]))
            copy.a(strings[28], CachedValueParser.parseEntry(raw))
            return copy
        }
        return node
    }
    /**
     * Encodes the node returned by C() after setting the same key to a fixed table string.
     */
    val platform: String get() = ConfigCodec.encodeToString(getSettingsNode().C().also { it.a(strings[28], strings[12]) })

    /**
     * Compares only title and displayName, unlike equals, which compares the whole node.
     */
    fun isSameItem(other: Item): Boolean = title == other.title && displayName == other.displayName

    // --- Overrides ---
    override fun equals(other: Any?): Boolean = node == (other as? Item)?.node
    override fun hashCode(): Int = node.hashCode()
    override fun toString(): String = strings[2] + description
}
