/*
 * Holds the rules that decide whether an update item is accepted, skipped or declined, and
 * serializes them to a JSON object. The constructor sets the channel, the optional minimum version
 * and platform, and a private list of skipped ids, and the setters change these later. decide
 * reads the current values on each call, and the date rule applies only while hasDateLimit is
 * true.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class UpdateFilter {
    private var channel: String
    private var minVersion: Version?
    private var platform: VersionInfo?
    private val skippedIds: MutableList<String>

    private var hasDateLimit: Boolean = false
    private var minDate: Instant = Instant.EPOCH

    constructor(
        channel: String,
        minVersion: Version?,
        platform: VersionInfo?,
        skippedIds: List<String>,
    ) {
        this.channel = channel
        this.minVersion = minVersion
        this.platform = platform
        this.skippedIds = skippedIds.toMutableList()
    }

    /**
     * The ids go into a fresh list, so adding to one filter leaves the other unchanged. The
     * date-limit fields start at their defaults.
     */
    constructor(u: UpdateFilter) : this(u.channel, u.minVersion, u.platform, u.skippedIds.toMutableList())

    companion object {
        // Key table, unpacked once from two packed sources
        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(11).also { table ->
            val next = unpack("", 5, 96, table, 0)
            unpack("", 17, 75, table, next)
        } as Array<String>

        // Each chunk is preceded by its length; the first chunk length is given separately
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Returns the next free slot so that the second source fills the table after the
            // first.
            var slot = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[slot++] = decode(key, mask(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return slot
                length = packed[pos].code
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 characters. For example, index 10 gives 10 % 7 = 3, so
                // that character is XORed with key xor 99.
                val salt = when (i % 7) {
                    0 -> 19
                    1 -> 31
                    2 -> 20
                    3 -> 99
                    4 -> 9
                    5 -> 49
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun toNode(): fR = JsonUtils.buildObject {
        this["channel"] = channel.asJsonStringNotNull
        // this@buildObject is needed because inside run, this is the version or platform. These
        // two keys are written only when non-null, while skippedBuilds is always written, and an
        // empty list gives an empty array.
        minVersion?.run { this@buildObject["minVersion"] = this@run.toString().asJsonStringNotNull }
        platform?.run { this@buildObject["platform"] = this@run.serialized.asJsonStringNotNull }
        this@buildObject["skippedBuilds"] = buildArray { for (element in skippedIds) element.asJsonStringNotNull.addTo(this) }
    }

    fun writeTo(r: fR): fR = r.C().apply {
        c(strings[4], toNode())
    }

    /**
     * Rules are checked in order and the first match wins. For example, a minVersion number of 5
     * against a revisions number of 7 gives 5 < 7, so the item is DECLINED.
     */
    fun decide(qh1: ItemId): Decision =
        when {
            (channel != qh1.name && channel !in qh1.tags) -> Decision.DECLINED
            (hasDateLimit && qh1.expiryDate?.let { it > LocalDate.from(minDate.atZone(TimeZones.current())) } == true) -> Decision.DECLINED
            (minVersion != null) && (minVersion!!.number < qh1.revisions.number) -> Decision.DECLINED
            (platform != null) && (platform!!.count != qh1.settingsGroup.count) -> Decision.DECLINED
            // A null createdAt makes let yield null, which is not == true, so the rule passes, and
            // the same holds for a null expiryDate.
            qh1.createdAt?.let { it < Instant.now() } == true -> Decision.DECLINED
            // This rule is reached only after every decline rule passes, so a skipped id that
            // fails an earlier rule is DECLINED.
            qh1.title in skippedIds -> Decision.SKIPPED
            else -> Decision.ACCEPTED
        }

    fun minVersion(): Version? = minVersion

    fun platform(): VersionInfo? = platform

    fun setMinVersion(minVersion: Version) {
        this.minVersion = minVersion
    }

    fun setPlatform(platform: VersionInfo) {
        // Sets platform only when none is set. A call while one is set clears it to null, so two
        // calls in a row leave null.
        this.platform = if (this.platform == null) platform else null
    }

    fun addSkippedId(id: String) {
        skippedIds += id
    }

    fun getChannel(): String = channel

    fun getMinVersionField(): Version? {
        return minVersion
    }
}
