/*
 * Holds a filter for one channel and uses it in check to classify an Artifact as DECLINED, SKIPPED
 * or ACCEPTED. The filter consists of an optional version bound, an optional platform version, a
 * list of skipped labels and a date-cutoff setting. createRequest serializes the filter through
 * SettingsWriter, and applyTo stores that result under a fixed key in the object obtained from a
 * payload. Setters change the bounds and the skip list between checks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class ReleaseFilter(
    val channel: String,
    private var minVersion: Version?,
    private var platform: VersionNumber?,
    skipIds: List<String>
) {
    /**
     * The primary constructor copies the parent's skip list into a new list, so later additions to
     * one filter don't affect the other. The date settings start at their defaults rather than
     * being copied.
     */
    public constructor(parent: ReleaseFilter) : this(
        parent.channel,
        parent.minVersion,
        parent.platform,
        parent.skippedIds
    )

    private val skippedIds: MutableList<String> = skipIds.toMutableList()

    /**
     * While this is false, check skips the release-date test, and cutoff is never consulted.
     */
    private var useDate = false
    private var cutoff: Instant = Instant.EPOCH

    fun createRequest(): fR {
        return Collections.buildObject(SettingsWriter(this))
    }

    fun applyTo(payload: fR): fR {
        // The request is added to the object returned by payload.C(), and that object is what gets
        // returned, not payload.
        val modifiable = payload.C()
        modifiable.c(strings[7], createRequest())
        return modifiable
    }

    fun check(candidate: Artifact): UpdateDecision {
        // The channel must equal the artifact's name or appear among its labels.
        if (channel != candidate.name && channel !in candidate.labels) {
            return UpdateDecision.DECLINED
        }

        val useStats = candidate.stats
        val check = if (useDate) candidate.releaseDate else null

        // cutoff is turned into a LocalDate in ZoneProvider.zone; a release date on that day
        // passes, and one a day later is declined.
        if (check != null && check > LocalDate.from(cutoff.atZone(ZoneProvider.zone))) {
            return UpdateDecision.DECLINED
        }

        // The artifact is declined when its stats number is greater than minVersion's number, so
        // with 5 against 6 it is declined, and equal numbers pass.
        if (minVersion != null && minVersion!!.number < useStats.number) {
            return UpdateDecision.DECLINED
        }

        // When a platform is set, the versionInfo number must match it exactly.
        if (platform != null && platform!!.number != candidate.versionInfo.number) {
            return UpdateDecision.DECLINED
        }

        val releaseTime = candidate.timestamp

        // A timestamp earlier than the current instant declines; a null timestamp passes.
        if (releaseTime != null && releaseTime < Instant.now()) {
            return UpdateDecision.DECLINED
        }

        // The skip test runs last, so a skipped artifact that fails an earlier rule comes back
        // DECLINED, not SKIPPED.
        return if (candidate.label in skippedIds) UpdateDecision.SKIPPED else UpdateDecision.ACCEPTED
    }

    fun getMinVersionValue(): Version? = minVersion

    fun getPlatform(): VersionNumber? = platform

    fun setMinVersion(value: Version) {
        minVersion = value
    }

    fun setPlatform(value: VersionNumber) {
        // Sets value when no platform is held and otherwise clears it, ignoring value. Two calls
        // in a row leave platform null.
        if (platform == null) platform = value else platform = null
    }

    fun addSkippedId(id: String) {
        skippedIds.add(id)
    }

    fun currentMinVersion(): Version? = minVersion

    /**
     * Returns the live list behind a read-only type, so ids added through addSkippedId show up in
     * it.
     */
    internal val skippedIdsValue: List<String>
        get() = skippedIds

    companion object {
        // String table, stored as xor-masked chunks in two literals with their own keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Uses the same chunked scheme with 11 slots and its own starting length and keys.
            val table = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 5
            var index = -1
            var key = 53
            var secondPart = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = "".length
                chunkLength = 0x0e
                index = -1
                key = 119
                secondPart = true
            }
            table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-character chunks get an extra xor with 0x64 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x64).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is xored with the key combined with a mask picked by position mod 7,
            // and the decoded string is interned.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 2
                    2 -> 51
                    3 -> 127
                    4 -> 18
                    5 -> 103
                    else -> 100
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
