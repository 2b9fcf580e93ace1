/*
 * Groups Artifact releases that share one channelId, tracks which one is latest, and serializes
 * the group through toJson. The constructor adds its artifact first, so releases starts with one
 * element. addRelease rejects other channels, and selectLatest must run after additions to refresh
 * latest and reorder the list, which find and findNearest walk front to back. equals and hashCode
 * compare the output of toJson() called without an app. The companion comparator orders groups by
 * channel version, then by latest label descending.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class ReleaseGroup(artifact: Artifact) : AbstractEntryGroup() {
    val channelId = artifact.channelId
    var latest: Artifact = artifact
        private set
    val releases = mutableListOf<Artifact>()
    /**
     * Details keyed by artifact label; toInfo reads them and passes null details when a label has
     * no entry.
     */
    private val infos = mutableMapOf<String, ItemDetails>()
    private var status: UpdateStatus = UpdateStatus.UNKNOWN
    private var lastChecked: Instant = Instant.EPOCH
    private val skipped = mutableSetOf<String>()

    init {
        addRelease(artifact)
    }

    fun addSkipped(version: String) {
        skipped.add(version)
    }

    fun selectLatest() {
        // latest is chosen with Artifact.comparator while the list is ordered by
        // Artifact.versionOrder, so latest need not be the first element of releases.
        latest = releases.maxWith(Artifact.comparator)!!
        releases.sortWith(Artifact.versionOrder)
    }

    fun find(channel: ChannelLocation, entry: fR): ItemWithDetails? {
        // Returns null when the entry cannot be parsed; otherwise the first release in list order
        // that isSameProduct with it wins.
        val parsed = AbstractEntryGroup.parseJson(entry) ?: return null
        for (artifact in releases) {
            if (artifact.isSameProduct(parsed)) {
                return toInfo(channel, artifact)
            }
        }
        return null
    }

    fun toInfo(channel: ChannelLocation, artifact: Artifact): ItemWithDetails =
        ItemWithDetails(
            channel = channel,
            artifact = artifact,
            details = infos[artifact.label]
        )

    fun findNearest(label: String): Artifact? {
        // Stats count of the last release not older than the label, counted from the start of the list
        var threshold = Int.MAX_VALUE
        // If the first release is already older than label, threshold stays Int.MAX_VALUE and
        // never rejects the result.
        for (release in releases) {
            if (Version(release.label) >= Version(label)) {
                threshold = release.statsCount
            } else {
                break
            }
        }
        var result: Artifact? = null
        // Picks, among releases not older than label, the one with the lowest statsCount, and
        // replaces the pick whenever it is not isValid. Example: versions 3.0 (stats 5), 2.0 (3)
        // and 1.0 (1) with label 2.0 give a threshold of 3. The pick moves from 3.0 to 2.0, and
        // 1.0 is too old, so the pick equals label and null is returned.
        for (release in releases) {
            if ((result == null) || !result.isValid || (result.statsCount > release.statsCount)) {
                if (Version(label) <= Version(release.label)) result = release
            }
        }
        // Null when nothing qualifies, when the pick is the label itself, or when its statsCount
        // exceeds threshold.
        if ((result == null) || (result.label == label) || (result.statsCount > threshold)) return null
        return result
    }

    fun matchesChannel(entry: fR): Boolean {
        // Entries whose flag under STRINGS[15] reads true, with true passed as the fallback, never
        // match; otherwise the string under STRINGS[11] must equal channelId.
        if (getBoolean(entry.a(STRINGS[15]), true)) return false
        return getString(entry.a(STRINGS[11])) == channelId
    }

    fun toJson(app: TaskRegistry? = null): fR {
        val releasesArray = mutableListOf<fN>()
        var lastStats: Artifact? = null
        for (release in releases) {
            releasesArray.add(objectOf(STRINGS[4] to objectOf(
                STRINGS[3] to release.channelId,
                STRINGS[6] to release.fullName,
                STRINGS[18] to release.version,
                STRINGS[23] to release.label,
                STRINGS[24] to objectOf()
            )))
            // Keeps the release with the smallest statsCount; on ties, the earlier one in list
            // order stays.
            if ((lastStats == null) || (lastStats.statsCount > release.statsCount)) lastStats = release
        }
        val main = latest
        val json = AbstractEntryGroup.toJsonObject(main)
        json.a(STRINGS[21], STRINGS[2] + main.channelId)
        json.a(STRINGS[9], false)
        val stats = buildObject()
        stats.a(STRINGS[13], TokenManager.toText(status))
        val outdated = arrayFrom()
        for (r in releases) {
            if (r.isEnabled) {
                val date = r.releaseDate
                // A release is listed when it is enabled and its date falls before lastChecked's
                // date in the zoneId() zone; releases without a date are skipped.
                if ((date != null) && (date < LocalDate.from(lastChecked.atZone(zoneId())))) {
                    outdated.f(r.label)
                }
            }
        }
        if (!outdated.isNullOrEmpty()) {
            stats.c(STRINGS[14], outdated)
        }
        json.c(STRINGS[19], stats)
        json.a(STRINGS[5], main.fullName)
        // With no app, as in equals and hashCode, the entry for latest is not written.
        if (app != null) {
            AbstractEntryGroup.writeEntry(app.getEntryFor(main), json)
        }
        json.a(STRINGS[22], main.channelId)
        json.c(STRINGS[1], arrayFrom(releasesArray))
        if (skipped.isNotEmpty()) {
            // Sorting makes the output independent of the set's insertion order, so groups with
            // the same skipped versions serialize equally.
            json.c(STRINGS[10], arrayFrom(skipped.sorted().map(::toElement)))
        }
        lastStats?.let { json.c(STRINGS[25], AbstractEntryGroup.toJsonObject(it)) }
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ReleaseGroup) return false
        // Rebuilds both objects on every call, so equality covers every field toJson writes, at
        // the cost of a full serialization each time.
        return toJson().equals(other.toJson())
    }

    override fun hashCode(): Int = toJson().hashCode()

    fun addRelease(artifact: Artifact): Boolean {
        // Rejects artifacts from other channels without adding them; duplicates are not checked
        // and are appended again.
        if (channelId != artifact.channelId) return false
        releases.add(artifact)
        return true
    }

    companion object {
        // Strings are stored encoded and decoded once when the class is loaded
        private val STRINGS: Array<String> = run {
            val decoded = arrayOfNulls<String>(27)
            var count = 0
            // Within each data string, the first chunk's length comes from the triple, and every
            // later chunk is preceded by one char whose code is its length.
            for ((data, key, firstLength) in listOf(Triple("", 88, 5), Triple("", 17, 6))) {
                var start = 0
                var length = firstLength
                while (true) {
                    decoded[count++] = decode(key, toChars(data.substring(start, start + length)))
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        @JvmStatic
        val comparator = Comparator<ReleaseGroup> { lhs, rhs ->
            var result = Version(lhs.channelId).compareTo(Version(rhs.channelId))
            // Ties on channelId fall back to the latest label with the sign flipped, so the group
            // with the higher latest version sorts first.
            if (result == 0) result = -Version(lhs.latest.label).compareTo(Version(rhs.latest.label))
            result
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with key XOR a mask that repeats every seven positions, and
                // the result is interned.
                val mask = when (index % 7) {
                    0 -> 126
                    1 -> 117
                    2 -> 44
                    3 -> 46
                    4 -> 50
                    5 -> 85
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
