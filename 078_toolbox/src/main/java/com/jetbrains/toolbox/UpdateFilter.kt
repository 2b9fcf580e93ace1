/*
 * UpdateFilter decides whether an Item matches a named update rule, and converts the rule to and
 * from the fR object form. filterItem runs its checks in a fixed order and returns DECLINED at the
 * first one that fails, then SKIPPED if the item's display name is in the skipped list, else
 * ACCEPTED. The companion builds filters from an Item or from an fR node, and fills its string
 * tables with unpackStrings when the class loads. The setters change a filter in place, and a copy
 * made with the secondary constructor gets its own skipped list.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class UpdateFilter(private var _name: String, private var _minVersion: Revision?, private var _platform: BuildVersion?, skippedIds: List<String>) {
    private val skippedIds: MutableList<String> = skippedIds.toMutableList()
    /**
     * startTime and dateEnabled start as EPOCH and false, and no member of this class changes
     * them, so filterItem skips its date check.
     */
    private var startTime: Instant
    private var dateEnabled: Boolean

    init {
        this.dateEnabled = false
        this.startTime = Instant.EPOCH
    }

    /**
     * The skipped ids are copied, so later addSkippedId calls on one filter do not reach the
     * other.
     */
    constructor(upstream: UpdateFilter) : this(upstream._name, upstream._minVersion, upstream._platform, upstream.skippedIds.toMutableList()) {
    }

    fun toJson(): fR {
        return ItemUtils.buildObject(SettingsWriter(this))
    }

    /**
     * This filter's JSON goes under the key STRINGS[7] in the node returned by target.C(), and
     * that node is returned.
     */
    fun writeTo(target: fR): fR {
        val copy = target.C()
        copy.c(STRINGS[7], toJson())
        return copy
    }

    fun filterItem(item: Item): FilterResult {
        // An item matches by title or by any label: with name "x", title "y" and labels ["x"], it
        // passes.
        if (_name != item.title && !item.labels.contains(_name)) {
            return FilterResult.DECLINED
        }
        val stats = item.stats
        val date = if (dateEnabled) item.date else null
        if (date != null && date > LocalDate.from(startTime.atZone(ZoneIdHolder.zoneId))) {
            return FilterResult.DECLINED
        }
        val requiredVersion = _minVersion
        // The item is declined when the item's stats are larger than the minimum version, e.g. a
        // minimum size of 2 against stats of size 3.
        if (requiredVersion != null && requiredVersion.size < stats.size) {
            return FilterResult.DECLINED
        }
        val requiredPlatform = _platform
        if (requiredPlatform != null && requiredPlatform.number != item.details.number) {
            return FilterResult.DECLINED
        }
        val instant = item.timestamp
        // An item whose timestamp is already in the past is declined.
        if (instant != null && instant < Instant.now()) {
            return FilterResult.DECLINED
        }
        return if (skippedIds.contains(item.displayName)) {
            FilterResult.SKIPPED
        } else FilterResult.ACCEPTED
    }

    val minVersion: Revision?
        get() {
            return _minVersion
        }
    val platform: BuildVersion?
        get() {
            return _platform
        }

    fun minVersionOrNull(): Revision? {
        return _minVersion
    }

    fun setMinVersion(version: Revision) {
        _minVersion = version
    }

    /**
     * Sets the platform when none is set yet, otherwise clears it.
     */
    fun setPlatform(platform: BuildVersion) {
        val newPlatform = if (_platform == null) platform else null
        _platform = newPlatform
    }

    fun addSkippedId(id: String) {
        skippedIds.add(id)
    }

    /**
     * Returns the name that items are matched against by title or label.
     */
    val name: String
        get() {
            return _name
        }

    companion object UpdateFilterFactory {
        private val STRINGS: Array<String>
        private val FACTORY_STRINGS: Array<String>

        init {
            STRINGS = unpackStrings(0x40, intArrayOf(64, 98, 127, 82, 54, 105, 64),
                    Triple("", 17, 10), Triple("", 4, 123))
            FACTORY_STRINGS = unpackStrings(0x3a, intArrayOf(95, 91, 113, 24, 7, 84, 58),
                    Triple("", 14, 106), Triple("", 38, 61))
        }

        /**
         * The item's own stats become the minimum version, so this filter passes the same item's
         * version check, since the sizes are equal.
         */
        fun createFilter(item: Item): UpdateFilter {
            return UpdateFilter(item.title, item.stats, null, emptyList())
        }

        fun createFilter(checks: Checks): UpdateFilter {
            return parseFilter(checks.handle)
        }

        /**
         * A missing node or an empty name is reported through ErrorReporter2.throwAll; a version
         * without size or a non-positive platform becomes null.
         */
        fun parseFilter(json: fR): UpdateFilter {
            val node = ItemUtils.toObject(json.a(FACTORY_STRINGS[7]))
            if (ItemUtils.isMissing(node)) {
                ErrorReporter2.throwAll(FACTORY_STRINGS[9])
            }
            val name = ItemUtils.getString(node.a(FACTORY_STRINGS[2]))
            if (name.isEmpty()) {
                ErrorReporter2.throwAll(FACTORY_STRINGS[8])
            }
            val version = Revision(ItemUtils.toObject(node.a(FACTORY_STRINGS[0])))
            val buildVersion = BuildVersion(ItemUtils.toObject(node.a(FACTORY_STRINGS[1])))
            val filter = UpdateFilter(name,
                    if (version.hasSize()) version else null,
                    if (buildVersion.isPositive()) buildVersion else null,
                    ItemUtils.toArray(node.a(FACTORY_STRINGS[4])).map { element -> element.t() }
            )
            return filter
        }

        /**
         * Rebuilds a table of string constants. Each segment holds chunks; the first chunk
         * has the given length, every later one is preceded by a char holding its length.
         * Every chunk is unscrambled with the key of its segment.
         */
        private fun unpackStrings(mask: Int, table: IntArray, vararg segments: Triple<String, Int, Int>): Array<String> {
            val result = ArrayList<String>()
            for ((packed, firstLength, key) in segments) {
                var length = firstLength
                var index = 0
                while (true) {
                    // With firstLength 3 and a packed length of 6, chunk [0,3) is taken, then the
                    // char at 3 gives length 2, so the next chunk is [4,6) and the loop ends.
                    result.add(unscramble(packed.substring(index, index + length), mask, key, table))
                    index += length
                    if (index >= packed.length) {
                        break
                    }
                    length = packed[index].code
                    index++
                }
            }
            return result.toTypedArray()
        }

        private fun unscramble(text: String, mask: Int, key: Int, table: IntArray): String {
            val chars = text.toCharArray()
            // A one-char chunk is XORed with mask as well as with the key.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            for (i in chars.indices) {
                // The table repeats every 7 chars, so char 8 uses the same entry as char 1.
                chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
