/*
 * Groups every EncodedContent entry that shares one name. It also tracks which entry is the
 * latest, plus tags, a license status and a last-check time. toDescriptor turns all of this into
 * an fR object. resolve reads a version back from such an object, matches it against the stored
 * entries and builds a DownloadTask. equals and hashCode compare freshly built descriptors.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate
import kotlin.b.sU

class ToolboxItem(latest: EncodedContent) : BaseState() {
    val itemId = latest.name
    var latestVersion = latest
        private set
    val versions = mutableListOf<EncodedContent>()
    /**
     * Looked up by displayName in createResult. A missing key passes null to DownloadTask.
     */
    private val versionStates = mutableMapOf<String, PatchChain>()
    private var status = LicenseState.UNKNOWN
    /**
     * Starts at EPOCH and serves as the cutoff date for trial expiry in toDescriptor.
     */
    private var lastChecked = Instant.EPOCH
    /**
     * Insertion-ordered and duplicate-free, so adding a tag twice keeps it once, at its first
     * position.
     */
    private val tags = LinkedHashSet<String>()

    init {
        addVersion(latest)
    }

    /**
     * Rejects entries with another name by returning false. The same entry added twice is stored
     * twice, since versions is a list.
     */
    fun addVersion(version: EncodedContent): Boolean {
        if (itemId != version.name) return false

        versions.add(version)

        return true
    }

    fun addTag(tag: String) {
        tags.add(tag)
    }

    fun selectLatest() {
        // The !! throws if this call yields null.
        latestVersion = sU.b(versions, EncodedContent.versionComparator())!!

        sU.a(versions, EncodedContent.sortComparator())
    }

    /**
     * Returns null when no version can be read or none isSameAs it. Otherwise the first match in
     * list order wins.
     */
    fun resolve(localItem: AppSource, decoder: fR): DownloadTask? {
        val remoteState = BaseState.readVersion(decoder) ?: return null

        for (version in versions) {
            if (version.isSameAs(remoteState)) {
                return createResult(localItem, version)
            }
        }

        return null
    }

    fun createResult(localItem: AppSource, remote: EncodedContent): DownloadTask {
        return DownloadTask(localItem, remote, versionStates[remote.displayName])
    }

    /**
     * Among entries whose displayName is above the given version by DottedVersion order, the one
     * with the smallest buildNumber is kept. An incomplete result is replaced by any later
     * qualifying entry. Example for "1.0": 1.2 (build 120) is taken first, then 1.1 (build 110)
     * replaces it because 120 > 110. If nothing is above the version, it returns null.
     */
    fun findVersion(version: String): EncodedContent? {
        var result: EncodedContent? = null

        for (candidate in versions) {
            if ((result == null || !result.isComplete || result.buildNumber > candidate.buildNumber) &&
                DottedVersion(version) < DottedVersion(candidate.displayName)
            ) {
                result = candidate
            }
        }

        return result
    }

    /**
     * Rejects the descriptor whenever the first field reads as true, with true passed as the
     * fallback. Otherwise it matches only when the second field's string equals itemId.
     */
    fun matches(decoder: fR): Boolean {
        if (asBoolean(decoder.a(stringTable[17]), true))
            return false

        return asString(decoder.a(stringTable[18])) == itemId
    }

    fun toDescriptor(versionState: Downloader? = null): fR {
        var earliestVersion: EncodedContent? = null
        val decoders = ArrayList<fR>()
        for (version in versions) {
            val decoder = objectOf(
                stringTable[5] to version.name,
                stringTable[24] to version.prefix,
                stringTable[11] to version.channel,
                stringTable[16] to version.displayName,
                stringTable[0] to objectOf()
            )
            decoders.add(objectOf(stringTable[19] to decoder))

            // Keeps the smallest buildNumber, and on ties the earlier entry stays.
            if (earliestVersion == null || earliestVersion.buildNumber > version.buildNumber)
                earliestVersion = version
        }

        // Local copy so the same latest entry is used throughout the rest of the build.
        val latestVersion = latestVersion
        val result = BaseState.writeVersion(latestVersion)
        result.a(stringTable[10], stringTable[15] + latestVersion.name)
        result.a(stringTable[2], false)

        val statusNode = buildObject()
        statusNode.a(stringTable[20], SessionManager.stringDecoder.format(status))

        val expiredVersions = toJsonArray()
        for (version in versions) {
            // A version is listed only if it is a trial and its date falls strictly before
            // lastChecked's date in Clock.zone. A date on the same day is not listed.
            val expirationDate = if (version.isTrial) version.date else null
            if (expirationDate != null) {
                if (expirationDate < LocalDate.from(lastChecked.atZone(Clock.zone))) {
                    expiredVersions.g(version.displayName)
                }
            }
        }
        // The status node gets this array only when it has entries.
        if (!expiredVersions.isNullOrEmpty())
            statusNode.c(stringTable[9], expiredVersions)

        result.c(stringTable[25], statusNode)
        result.a(stringTable[21], latestVersion.prefix)

        // equals and hashCode call toDescriptor without a versionState, so download state never
        // affects equality.
        if (versionState != null) {
            BaseState.writeState(versionState.stateFor(latestVersion), result)
        }

        result.a(stringTable[23], latestVersion.name)

        val namesArray = toJsonArray(decoders)
        result.c(stringTable[3], namesArray)

        if (tags.isNotEmpty()) {
            result.c(stringTable[22], toJsonArray(sU.h(tags).map { toElement(it) }))
        }

        if (earliestVersion != null) {
            result.c(stringTable[12], BaseState.writeVersion(earliestVersion))
        }

        return result
    }

    /**
     * Both descriptors are rebuilt on each comparison. Because hashCode follows versions, tags and
     * status, changing an item while it sits in a hash-based collection changes its hash.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ToolboxItem) return false

        return toDescriptor() == other.toDescriptor()
    }

    override fun hashCode() = toDescriptor().hashCode()

    companion object {
        private val stringTable: Array<String> = unpackStrings()

        // Orders items by natural String order of itemId.
        val itemComparator = Comparator { first: ToolboxItem, second: ToolboxItem -> first.itemId.compareTo(second.itemId) }

        private fun unpackStrings(): Array<String> {
            val strings = ArrayList<String>(27)
            unpack("", 7, 88, strings)
            unpack("", 7, 83, strings)
            return strings.toTypedArray()
        }

        // Splits a packed blob into length-prefixed segments and decodes each of them
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // Same segment layout as in ActionSession: a given first length, then one length char
            // before each later segment.
            var length = firstLength
            var index = 0
            while (true) {
                into.add(decode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            // Single-char segments get an extra xor with 0x31 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Masks cycle every seven positions and combine with the key by xor. Results are
            // interned.
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 79
                    1 -> 74
                    2 -> 105
                    3 -> 77
                    4 -> 115
                    5 -> 43
                    else -> 49
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
