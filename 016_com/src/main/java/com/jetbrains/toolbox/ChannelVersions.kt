/*
 * Collects every EntryPath of one update channel, named by the id of the entry passed to the
 * constructor, together with skipped version names, a license status and a clock. addVersion
 * admits only entries with that id; selectLatest then chooses latestVersion and reorders
 * versionList. findUpdate, buildUpdate and findVersionAfter look up entries in that list, while
 * toRequestJson serialises all of the state. equals and hashCode both compare that serialised
 * form.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate
import kotlin.b.sU

/**
 * Versions of a single update channel.
 */
class ChannelVersions(latest: EntryPath) : BaseModel() {
    /**
     * Fixed to the id of the constructor's entry; addVersion rejects entries with any other id.
     */
    val channelName: String
    /**
     * Set to the constructor's entry and replaced only by selectLatest.
     */
    var latestVersion: EntryPath
        private set
    val versionList: MutableList<EntryPath> = ArrayList<EntryPath>()
    /**
     * Keyed by displayName; buildUpdate passes null info when a name has no entry.
     */
    private val infoByVersion: MutableMap<String, PatchBundle> =
        LinkedHashMap<String, PatchBundle>()
    private var status: LicenseStatus = LicenseStatus.UNKNOWN
    /**
     * The instant treated as "now" when toRequestJson decides which versions have expired.
     */
    private var clock: Instant = Instant.EPOCH
    /**
     * Keeps insertion order and ignores a name that is added twice.
     */
    private val skippedVersions: MutableSet<String> = LinkedHashSet<String>()

    init {
        channelName = latest.id
        this.latestVersion = latest
        // The constructor's entry always passes the id check, so versionList starts with one
        // element.
        addVersion(latest)
    }

    fun selectLatest() {
        // The !! throws if sU.b returns null.
        latestVersion = sU.b(versionList, EntryPath.selectionComparator)!!
        sU.a(versionList, EntryPath.sortComparator)
    }

    fun addSkippedVersion(version: String) {
        skippedVersions.add(version)
    }


    /**
     * Appends without a duplicate check, so adding the same entry twice lists it twice.
     */
    fun addVersion(version: EntryPath): Boolean {
        if (channelName != version.id) {
            return false
        }
        versionList.add(version)
        return true
    }

    /**
     * Find an update information for a given instance.
     * @param instance object that contains details about the installation
     * @param request incoming request object
     */
    fun findUpdate(instance: AppSpec, request: fR): UpdateEntry? {
        // No update when the request yields no entry.
        val lastBuild = BaseModel.parseEntry(request)
            ?: return null

        // The first matching entry in list order wins.
        for (e in versionList) {
            if (e.isSameAs(lastBuild)) {
                return buildUpdate(instance, e)
            }
        }
        return null
    }

    fun buildUpdate(instance: AppSpec, entry: EntryPath): UpdateEntry {
        return UpdateEntry(instance, entry, infoByVersion[entry.displayName])
    }

    /**
     * Example: current "2.0", list [3.0 code 30, 2.5 code 25, 1.0 code 10]. The first loop stops
     * at 1.0 with allowedVersionCode 25; the second picks 2.5 (25 < 30) and skips 1.0, and 25 <=
     * 25, so 2.5 is returned.
     */
    fun findVersionAfter(currentVersion: String): EntryPath? {
        // the leading versions that are not older than the current one limit the allowed version code
        var allowedVersionCode = Integer.MAX_VALUE
        for (step in versionList) {
            if (VersionNumber(step.displayName).compareTo(VersionNumber(currentVersion)) >= 0) {
                allowedVersionCode = step.versionCode
            } else {
                break
            }
        }
        // An invalid candidate is replaced by any later qualifying step; otherwise the lowest
        // versionCode not older than currentVersion wins.
        var candidate: EntryPath? = null
        for (step in versionList) {
            if ((candidate == null || !candidate.isValid || candidate.versionCode > step.versionCode)
                && VersionNumber(currentVersion).compareTo(VersionNumber(step.displayName)) <= 0
            ) {
                candidate = step
            }
        }
        // Never resolve to the current version itself
        return if (candidate == null || candidate.displayName == currentVersion || candidate.versionCode > allowedVersionCode) null else candidate
    }

    /**
     * Rejects when the first lookup's boolean is true, or when the second lookup gives no string;
     * otherwise it matches on channelName.
     */
    fun isCompatible(request: fR): Boolean {
        if (request.a(strings[11]).getBoolean(true)) {
            return false
        }
        val channel = request.a(strings[16]).getString()
            ?: return false
        return channel == channelName
    }

    /**
     * equals and hashCode call this with no instance, so instance-specific fields never affect
     * equality.
     */
    fun toRequestJson(currentInstance: InstallRegistry? = null): fR {
        var oldestUpgradeEntry: EntryPath? = null
        val patches: MutableList<fR> = ArrayList<fR>()
        for (e in versionList) {
            patches.add(
                objectOf(
                    strings[26] to objectOf(
                        strings[2] to e.id,
                        strings[7] to e.label,
                        strings[8] to e.name,
                        strings[21] to e.displayName,
                        strings[17] to objectOf()
                    )
                )
            )
            // The strict > keeps the earliest entry among equal versionCodes.
            if (oldestUpgradeEntry == null || oldestUpgradeEntry.versionCode > e.versionCode) {
                oldestUpgradeEntry = e
            }
        }
        val latest: EntryPath = this.latestVersion
        val result = BaseModel.toJson(latest)
        result.a(strings[25], strings[0] + latest.id)
        result.a(strings[15], false)
        // Only enabled entries can be listed as expired, and the array is attached only if it is
        // not empty.
        val license = buildObject()
        license.a(strings[24], LicenseStatusMapper.toJsonValue(status))
        val expiredVersions = toJsonArray()
        for (entry in versionList) {
            val expiryDate: LocalDate? = if (entry.isEnabled) entry.expiryDate else null
            // a version whose expiry date lies before the current day is reported as expired
            if (expiryDate != null && expiryDate.compareTo(LocalDate.from(clock.atZone(currentZone()))) < 0) {
                expiredVersions.g(entry.displayName)
            }
        }
        if (!expiredVersions.isEmpty()) {
            license.c(strings[5], expiredVersions)
        }
        result.c(strings[9], license)
        result.a(strings[10], latest.label)
        if (currentInstance != null) {
            BaseModel.writeEntry(currentInstance.getEntryFor(latest), result)
        }
        result.a(strings[4], latest.id)
        result.c(strings[22], toJsonArray(patches))

        // Omitted entirely when no version has been skipped.
        if (!skippedVersions.isEmpty()) {
            result.c(
                strings[6],
                toJsonArray(sU.h(skippedVersions).map { toJsonNode(it) })
            )
        }

        if (oldestUpgradeEntry != null) {
            result.c(strings[3], BaseModel.toJson(oldestUpgradeEntry))
        }
        return result
    }

    /**
     * Equality rebuilds both JSON trees on each call, so it also depends on clock and status.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ChannelVersions) {
            return false
        }
        return toRequestJson() == other.toRequestJson()
    }

    override fun hashCode(): Int {
        return toRequestJson().hashCode()
    }

    companion object {
        private val strings: Array<String?> = decodeStrings()
        val comparator: Comparator<ChannelVersions> = ChannelVersionsComparator

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String?> {
            // The table holds 27 entries, indexed by the strings[n] lookups above.
            val result = arrayOfNulls<String>(27)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var position = -1
            var key = 24
            var secondBlock = false
            while (true) {
                position++
                result[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].toInt()
                    continue
                }
                if (secondBlock) {
                    return result
                }
                data = ""
                length = data.length
                chunkLength = 3
                position = -1
                key = 81
                secondBlock = true
            }
        }

        /**
         * A one-character chunk is XORed with 0x6a before decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x6a).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every 7 characters and is XORed with key before being applied; the
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 21
                    1 -> 26
                    2 -> 107
                    3 -> 31
                    4 -> 73
                    5 -> 20
                    else -> 106
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
