/*
 * Wraps a node and exposes accessors that each look up one or two entries in it, using key strings
 * from a shared table. They return strings, numbers, dates, or wrapper objects such as
 * InstallInfo, ListReader, PatchDescriptor, ToolboxSettings, Version and VersionInfo. The
 * companion's init builds the key table once, through decodeChars and decodeString, before any
 * accessor can run. Several accessors build on others: getSummary, getDetailedName and toString
 * combine getPrefixedName, getVersion and getTitle. Equality and hashing go only by the wrapped
 * node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import org.tinylog.a.W7

class ItemId(private val node: fR) {

    companion object {
        /**
         * Shared comparators assigned from the sorter objects, so callers can order ItemId lists
         * by name, version or channel without building a comparator.
         */
        val nameComparator: Comparator<ItemId> = NameSorter
        val versionComparator: Comparator<ItemId> = VersionSorter
        val channelComparator: Comparator<ItemId> = ChannelSorter

        var cachedIds: IntArray? = null
        private val strings: Array<String>

        // Decodes the string table, block by block
        init {
            // Accessors index up to strings[47], so the table needs exactly 48 slots.
            val stringBlock = arrayOfNulls<String>(48)
            var index = 0
            var s = ""
            var size = "".length
            var n = 19
            var i = -1
            // The loop reads a length n, takes the next n characters as one segment, decodes it
            // with key p and stores it, then reads the character after the segment as the next
            // length. When the first source runs out, stage -1 switches to a second source with
            // key 32 and a first length of 5. Stage 0 stops the loop once that second source is
            // used up.
            outer@ while (true) {
                var p = 95
                i += 1
                var part = s.substring(i, i + n)
                var stage = -1
                while (true) {
                    val t = decodeString(p, decodeChars(part))
                    if (stage == 0) {
                        stringBlock[index++] = t
                        i += n
                        if (i < size) {
                            n = s[i].code
                        } else {
                            break@outer
                        }
                    } else {
                        stringBlock[index++] = t
                        i += n
                        if (i < size) {
                            n = s[i].code
                            continue@outer
                        }
                        s = ""
                        size = "".length
                        n = 5
                        i = -1
                    }
                    p = 32
                    i += 1
                    part = s.substring(i, i + n)
                    stage = 0
                }
            }
            // The cast to a non-null array assumes the loop filled all 48 slots.
            strings = stringBlock as Array<String>
        }

        /**
         * Only single-character segments get this extra XOR with 106. Longer segments go to
         * decodeString unchanged.
         */
        private fun decodeChars(buf: String): CharArray {
            val t = buf.toCharArray()
            if (t.size < 2) {
                t[0] = t[0].code.xor(106).toChar()
            }
            return t
        }

        /**
         * Each character is XORed with p xor a key chosen by index mod 7. For example, index 9
         * uses 9 % 7 = 2, so the key is 115, and with p = 95 the mask is 95 xor 115 = 44.
         * Interning lets equal results share one instance.
         */
        private fun decodeString(p: Int, buf: CharArray): String {
            for (i in buf.indices) {
                val t =
                    when (i % 7) {
                        0 -> 74
                        1 -> 93
                        2 -> 115
                        3 -> 7
                        4 -> 63
                        5 -> 3
                        else -> 106
                    }
                buf[i] = buf[i].code.xor((p xor t)).toChar()
            }
            return String(buf).intern()
        }
    }

    /**
     * Valid only when name and version are both non-empty and the version section reports hasName.
     */
    fun isValid(): Boolean =
        getName() != "" && getVersion() != "" && getVersionInfo().hasName()

    fun getName(): String =
        node.a(strings[39]).getString()

    fun getVersion(): String =
        node.a(strings[6]).getString()

    fun getTags(): List<String> {
        val arr = node.a(strings[4])
        // A missing array gives an empty list, and elements whose lookup yields null are dropped
        // rather than kept as nulls.
        return if (arr != null) arr.asIterable().mapNotNull { it.a(strings[29])?.t() } else emptyList()
    }

    fun getTitle(): String {
        val a = node.a(strings[46]).getString()
        // An empty primary title falls back to the strings[41] entry.
        return if (a != "") a else node.a(strings[41]).getString()
    }

    /**
     * Description, timestamp and access level all read from the strings[35] section, the same one
     * getVersionInfo wraps.
     */
    fun getDescription(): String =
        node.getPath(strings[35], strings[1]).getString()

    fun getTimestamp(): Long =
        node.getPath(strings[35], strings[33]).getLong()

    fun getLicense(): String =
        node.a(strings[25]).getString("")

    fun getAccessLevel(): Int =
        node.getPath(strings[35], strings[43]).getInt()

    fun getSettings(): fR =
        node.getPath(strings[14], strings[36]).asObject()

    fun isEnabled(): Boolean {
        val bool = node.getPath(strings[20], strings[0])
        // When the entry is absent the item counts as enabled, because true is passed as the
        // default.
        return bool.getBoolean(true)
    }

    /**
     * Any failure to read or parse the ISO_DATE text gives null. A log line, built from
     * getDetailedName, is written only when isEnabled is true.
     */
    fun getExpiryDate(): LocalDate? =
        try {
            val s = node.getPath(strings[42], strings[40]).getString()
            LocalDate.parse(s, DateTimeFormatter.ISO_DATE)
        } catch (t: Throwable) {
            if (isEnabled()) W7.i.a(strings[24] + getDetailedName() + strings[18] + t)
            null
        }

    fun getAddress(): String =
        node.getPath(strings[20], strings[11]).getString(node.a(strings[10]).getString())

    fun getPrefixedName(): String =
        node.a(strings[19]).getString(getName())

    fun getLabelWithName(): String =
        node.a(strings[16]).getString(getName())

    fun getSummary(): String =
        "${getPrefixedName()} ${getVersion()}"

    fun getDetailedName(): String =
        "${getPrefixedName()} ${getVersion()}${strings[44]}${getTitle()}"

    fun getLocation(): InstallInfo? =
        node.a(strings[9]).toObjectOrEmpty()?.let { InstallInfo(it) }

    fun getServiceInfo(): ListReader? =
        node.a(strings[31])
            ?.takeIf { it.d() }
            ?.let { ListReader(it.toObjectOrEmpty()) }

    fun getVersionInfo(): PatchDescriptor =
        PatchDescriptor(node.a(strings[35]).toObjectOrEmpty())

    fun getChildren(): List<ToolboxSettings> =
        node.a(strings[26]).toObject()
            .a(strings[8]).toArray()
            .map { it.toObjectOrEmpty() }
            .map { ToolboxSettings(it) }

    fun getItems(): List<ToolboxSettings> =
        node.a(strings[3]).toObject()
            .a(strings[32]).toArray()
            .map { it.toObjectOrEmpty() }
            .map { ToolboxSettings(it) }

    fun getCount(): Int =
        node.a(strings[15]).asInt()

    fun getRevisions(): Version =
        Version(getInnerNode())

    fun getRevisionCount(): Int =
        getRevisions().getRank()

    fun getInnerNode(): fR =
        node.a(strings[23]).toObject()

    fun getSettingsGroup(): VersionInfo =
        VersionInfo(getRawSection())

    fun getSettingsCount(): Int =
        getSettingsGroup().getCount()

    fun getRawSection(): fR =
        node.a(strings[34]).toObject()

    fun getOwnerSection(): fR =
        node.a(strings[45]).toObject().a(strings[5]).toObject()

    fun getCreatedAt(): Instant? =
        try {
            // The text is parsed as a local date-time and converted with the system's current UTC
            // offset, not the offset that held at that instant. Any parse failure gives null.
            LocalDateTime.from(
                DateTimeFormatter.ISO_DATE_TIME.parse(node.a(strings[2]).getString(""))
            ).toInstant(OffsetDateTime.now().offset)
        } catch (t: Throwable) {
            null
        }

    fun getOwner(): fR =
        node.a(strings[37]).toObject()

    fun getOwnerSettings(): fR =
        node.a(strings[27]).toObject()

    fun getRevisionHistory(): fQ =
        node.a(strings[30]).toObject().a(strings[38]).toArray()

    fun getHashedKey(withHash: Boolean = false): fR =
        if (withHash) node.C().also { n ->
            val key = n.a(strings[47]).getString()
            n.a(strings[47], DecodedKeyCache.parseKey(key))
        } else node

    fun serializeSelf(): String =
        ReportFileStore.serialize(
            getHashedKey()
                .C()
                .also {
                    it.a(
                        strings[47],
                        strings[7]
                    )
                }
        )

    fun isSameProduct(another: ItemId): Boolean =
        getName() == another.getName() && getTitle() == another.getTitle()

    override fun equals(other: Any?): Boolean =
        node == (other as? ItemId)?.node

    override fun hashCode(): Int =
        node.hashCode()

    override fun toString(): String =
        strings[22] + getDetailedName()
}
