/*
 * Groups releases that share one name and tracks a selected release, download bundles, a license
 * status, a last-check instant and feature strings. It serialises all of this into a config
 * document. The constructor seeds the group with its first release, and addRelease accepts only
 * releases with the same name. selectLatest picks the preferred release and sorts the list, while
 * resolveUpdate and findLatestVersion search that list. equals and hashCode both go through
 * toJson, so they change whenever the mutable state changes.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import java.time.Instant
import java.time.LocalDate
import kotlin.Ze.ZEt

// Product info for a tool
class ProductInfo(release: ProductInfo2) : ToolboxCompanion() {
    val name: String
    var selected: ProductInfo2
        private set
    private val releases: MutableList<ProductInfo2>
    /**
     * Keyed by build number. createUpdate passes null to ActionContext when a release has no
     * bundle here.
     */
    private val downloads: MutableMap<String, ItemBundle>
    /**
     * Starts as UNKNOWN, and toJson writes it into the status object.
     */
    private var status: LicenseStatus
    /**
     * Starts at EPOCH, and toJson uses its date as the cutoff for outdated builds.
     */
    private var lastChecked: Instant
    private val features: MutableSet<String>

    companion object {
        // Strings are stored masked; each packed entry is preceded by its length
        private val STRINGS: Array<String> = unpackStrings()

        @JvmStatic
        val comparator: Comparator<ProductInfo> = Comparator { first, second -> first.name.compareTo(second.name) }

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val strings = arrayOfNulls<String>(27)
            val next = unpack("", 6, 67, strings, 0)
            unpack("", 6, 104, strings, next)
            return strings as Array<String>
        }

        // Fills target from start and returns the next free slot. This lets the second call
        // continue where the first ended in the shared 27-slot array.
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, mask(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].toInt()
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 118
                    1 -> 5
                    2 -> 50
                    3 -> 7
                    4 -> 83
                    5 -> 94
                    else -> 122
                }
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * name and selected both come from the first release, so the addRelease call at the end always
     * accepts it.
     */
    init {
        this.name = release.getName()
        this.selected = release
        this.releases = mutableListOf<ProductInfo2>()
        this.downloads = mutableMapOf<String, ItemBundle>()
        this.status = LicenseStatus.UNKNOWN
        this.lastChecked = Instant.EPOCH
        this.features = mutableSetOf<String>()
        addRelease(release)
    }

    // Adds a release if it matches the name
    fun addRelease(release: ProductInfo2): Boolean {
        if (this.name != release.getName()) {
            return false
        }
        this.releases.add(release)
        return true
    }

    // Adds a feature
    fun addFeature(s: String) {
        this.features.add(s)
    }

    // Picks the preferred release and sorts the releases
    fun selectLatest() {
        // The non-null assertion throws a NullPointerException when the lookup returns null.
        // Selection happens before sorting.
        selected = ZEt.Za(releases, ProductInfo2.Companion.preferredOrder())!!
        releases.sortWith(ProductInfo2.Companion.releaseOrder())
    }

    // Finds the release matching the given document
    fun resolveUpdate(channel: ChannelDescriptor, document: Zga): ActionContext? {
        // Returns null when the document yields no build. Otherwise the first release in list
        // order for which isSameAs holds is used.
        val knownBuild = ToolboxCompanion.Companion.fromDocument(document) ?: return null
        for (release in releases) {
            if (release.isSameAs(knownBuild)) {
                return createUpdate(channel, release)
            }
        }
        return null
    }

    // Creates an action context
    fun createUpdate(channel: ChannelDescriptor, release: ProductInfo2): ActionContext {
        return ActionContext(channel, release, downloads[release.getBuildNumber()])
    }

    // Finds a release newer than the given build, preferring a valid one with a lower version code
    fun findLatestVersion(s: String): ProductInfo2? {
        var best: ProductInfo2? = null
        for (release in releases) {
            // A release replaces best only when its build is newer than s and best is null,
            // invalid or has a higher version code. For example, if best is valid at code 5, a
            // newer release at code 3 replaces it but one at code 7 does not.
            if ((best == null || !best.isValid() || best.getVersionCode() > release.getVersionCode()) &&
                VersionOfToolbox(s).compareTo(VersionOfToolbox(release.getBuildNumber())) < 0
            ) {
                best = release
            }
        }
        return best
    }

    // Checks if product matches a channel
    fun matchesChannel(document: Zga): Boolean {
        // Matches only when the flag read with fallback true is false and the name string equals
        // this product's name.
        return !getBoolean(document.Zc(STRINGS[19]), true) &&
            getStringOrDefault(document.Zc(STRINGS[12])) == name
    }

    // Converts to a config document
    fun toJson(cache: EntryCache? = null): Zga {
        var lowest: ProductInfo2? = null
        val list = ArrayList<ZgR>()
        for (entry in releases) {
            list.add(
                objectOf(
                    STRINGS[4] to objectOf(
                        STRINGS[21] to entry.getName(),
                        STRINGS[16] to entry.getTitle(),
                        STRINGS[5] to entry.getVersion(),
                        STRINGS[26] to entry.getBuildNumber(),
                        STRINGS[20] to objectOf(STRINGS[18] to entry.getSignature().getValue())
                    )
                )
            )
            // Ties do not replace lowest, so it ends as the first release with the smallest
            // version code.
            if (lowest == null || lowest.getVersionCode() > entry.getVersionCode()) {
                lowest = entry
            }
        }
        // Reads selected once so that every field below describes the same release.
        val current = selected
        val document = ToolboxCompanion.Companion.toDocument(current)
        document.Za(STRINGS[6], STRINGS[14] + current.getName())
        document.Za(STRINGS[10], false)
        val statusObject = buildObject()
        statusObject.Za(STRINGS[0], LicenseSyncManager.decoder.format(this.status))
        val outdatedBuilds = arrayOf()
        for (entry in releases) {
            val date = if (entry.isEnabled()) entry.getDate() else null
            // Only enabled releases dated before lastChecked's day, taken in ZoneHolder's zone,
            // count as outdated. With lastChecked at EPOCH, only dates before that day qualify.
            if (date != null && date < LocalDate.from(lastChecked.atZone(ZoneHolder.getZone()))) {
                outdatedBuilds.Za(entry.getBuildNumber())
            }
        }
        // The outdated list is attached only when at least one build was collected.
        if (!outdatedBuilds.isNullOrEmpty()) {
            statusObject.Zc(STRINGS[11], outdatedBuilds)
        }
        document.Zc(STRINGS[13], statusObject)
        document.Za(STRINGS[24], current.getTitle())
        // The cache is optional. equals and hashCode call toJson without one, so cached entry data
        // never affects comparison.
        if (cache != null) {
            ToolboxCompanion.Companion.applyEntry(cache.findByKey(current), document)
        }
        document.Za(STRINGS[17], current.getName())
        document.Zc(STRINGS[7], arrayOf(list))
        if (features.isNotEmpty()) {
            // Each feature string is converted to an element before being stored as an array.
            val featureNodes = ZEt.Zf(features).map { item -> toJsonElement(item) }
            document.Zc(STRINGS[23], arrayOf(featureNodes))
        }
        // lowest is null only when there are no releases.
        if (lowest != null) {
            document.Zc(STRINGS[25], ToolboxCompanion.Companion.toDocument(lowest))
        }
        return document
    }

    /**
     * Two products are equal exactly when their cache-free documents are equal, which includes
     * releases, status, features and selection.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ProductInfo) {
            return false
        }
        return toJson() == other.toJson()
    }

    override fun hashCode(): Int {
        return toJson().hashCode()
    }
}
