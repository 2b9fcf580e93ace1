/*
 * Decides whether a release entry fits a chosen channel, a build-number ceiling, a platform and a
 * list of skipped ids, and can write those settings into a JSON object. evaluate runs its checks
 * in a fixed order, and the first failed check returns DECLINED. Only an entry that passes every
 * check is then sorted into SKIPPED or ACCEPTED by its display name. The setters and addSkippedId
 * change the state that later evaluate and buildConfig calls read. The copy constructor gives a
 * second filter with its own skipped list.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class ReleaseFilter(
    private var channel: String,
    private var minVersion: Version?,
    private var platform: Platform2?,
    skippedIds: List<String>
) {
    /**
     * A private mutable copy, so addSkippedId never changes the list the caller passed in.
     */
    private val skippedIds: MutableList<String> = skippedIds.toMutableList()
    /**
     * While this is false, evaluate skips the release-date check entirely.
     */
    private var dateLimited = false
    private var since: Instant = Instant.EPOCH

    /**
     * Copies channel, minVersion and platform, and gives the new filter its own copy of the
     * skipped ids; dateLimited and since are not copied and start at false and EPOCH.
     */
    constructor(source: ReleaseFilter) : this(
        source.channel,
        source.minVersion,
        source.platform,
        source.skippedIds.toMutableList()
    )

    /**
     * minVersion and platform go in as they are and may be null.
     */
    fun buildConfig(): fR {
        return jsonObject {
            mapOf(
                "channel" to getChannel(),
                "build" to getMinVersion(),
                "platform" to platform,
                "skipped" to skippedIds
            )
        }
    }

    /**
     * Stores buildConfig() under a string-table key in the object that config.C() returns, and
     * hands back that object rather than config.
     */
    fun withAuthHeader(config: fR): fR {
        val adjunct: fR = config.C()
        adjunct.c(stringTable[3], buildConfig())
        return adjunct
    }

    fun evaluate(appFile: EncodedContent): FilterResult {
        // The entry matches if its name equals the channel or its titles contain it; for example,
        // channel "eap" passes with name "eap" or with "eap" among the titles.
        if (channel != appFile.getName() && !appFile.getTitles().contains(channel)) {
            return FilterResult.DECLINED
        }
        val buildNumber = appFile.getBuildInfo()
        val day: LocalDate? =
            if (dateLimited) appFile.getReleaseDate() else null
        // Declines an entry released on a later day than since, with since read in Clock's zone; a
        // missing date, or dateLimited being false, passes this test.
        if (day != null && day.compareTo(
                LocalDate.from(
                    since.atZone(
                        Clock.getZone()
                    )
                )
            ) > 0
        ) {
            return FilterResult.DECLINED
        }
        // Only builds whose number is at most minVersion's pass: with minVersion 231, build 232 is
        // declined and build 231 goes on to the next check.
        if (minVersion != null && minVersion!!.getNumber() < buildNumber.getNumber()) {
            return FilterResult.DECLINED
        }
        // A null platform accepts any install platform.
        if (platform != null && platform!!.getValue() != appFile.getInstallInfo().getValue()) {
            return FilterResult.DECLINED
        }
        val targetTime: Instant? = appFile.getTimestamp()
        // A missing timestamp, or one at or after now, passes; a past timestamp is declined. The
        // skipped list only turns a passing entry into SKIPPED, never into DECLINED.
        if (targetTime == null || targetTime >= Instant.now()) {
            return if (skippedIds.contains(appFile.getDisplayName())) {
                FilterResult.SKIPPED
            } else FilterResult.ACCEPTED
        }
        return FilterResult.DECLINED
    }

    fun getMinVersion(): Version? {
        return this.minVersion
    }

    fun getPlatform(): Platform2? {
        return this.platform
    }

    fun getChannel(): String {
        return channel
    }

    /**
     * Returns the same value as getMinVersion.
     */
    fun currentMinVersion(): Version? {
        return this.minVersion
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val stringTable: Array<String>

        // Decodes the class's string table.
        init {
            val table = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0004'.code
            var offset = -1
            var key = 116
            var lastPart = false
            // Each chunk's length comes from the character just before it. When the first data
            // string runs out, the loop switches to a second string with its own key and first
            // length, and stops when that one runs out.
            while (true) {
                offset++
                table[count++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u0005'.code
                offset = -1
                key = 103
                lastPart = true
            }
            stringTable = table as Array<String>
        }

        /**
         * Only a one-character chunk gets this extra xor before decode.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a salt picked by its position modulo 7, and the
         * resulting string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 85
                    1 -> 120
                    2 -> 20
                    3 -> 12
                    4 -> 40
                    5 -> 103
                    else -> 48
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun setMinVersion(version: Version) {
        minVersion = version
    }

    fun setPlatform(newPlatform: Platform2) {
        platform = if (platform == null) {
            newPlatform
        } else {
            null
        }
    }

    fun addSkippedId(id: String) {
        skippedIds.add(id)
    }
}
