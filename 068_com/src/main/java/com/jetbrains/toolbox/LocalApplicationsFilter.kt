/*
 * Holds one channel's update filter and judges remote feed items against it. The filter has an
 * application type, an optional quality limit, an optional exact major version and a list of build
 * strings to skip. Filters are built from a feed item or from saved channel settings, or copied
 * from another filter. accept applies its checks in a fixed order and returns SKIPPED only after
 * every DECLINED check has passed. toFilterInSettings and updateFilterSettingsJSON write the state
 * back into settings, and the mutators change it in place.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.time.Instant

class LocalApplicationsFilter {
    var myApplicationType: String
    /**
     * Null means no quality limit in accept, but toFilterInSettings replaces null with
     * ApplicationQuality.getDefault().
     */
    var myQualityLevel: ApplicationQuality?
    private var myVersionLevel: ApplicationMajorVersion?
    private val mySkippedUpdates: MutableList<String>

    /**
     * The skip list is copied, so later calls to skipUpdate do not change the caller's list.
     */
    constructor(
        applicationType: String,
        quality: ApplicationQuality?,
        version: ApplicationMajorVersion? = null,
        skipPackage: List<String>
    ) {
        myApplicationType = applicationType
        myQualityLevel = quality
        myVersionLevel = version
        mySkippedUpdates = skipPackage.toMutableList()
    }

    /**
     * Copies the skipped builds into a new list, so the two filters can then add skips
     * independently.
     */
    constructor(other: com.jetbrains.toolbox.LocalApplicationsFilter) : this(
        other.myApplicationType,
        other.myQualityLevel,
        other.myVersionLevel,
        other.mySkippedUpdates.toMutableList()
    )

    companion object {
        // Encoded strings: each chunk is preceded by its length, the first length is fixed
        private val filterStrings: Array<String?> = arrayOfNulls<String>(3).also { strings ->
            val encoded = ""
            // Only the first chunk length, 4, is fixed. Each later chunk is preceded by one
            // character whose code is that chunk's length.
            var count = 0
            var chunkLength = 4
            var index = -1
            while (true) {
                // The increment at the top of the loop steps past the length character. For
                // example, the first chunk is [0,4) and index becomes 4; if the text goes on, the
                // length is read at 4 and the next chunk starts at 5.
                index++
                strings[count++] = decrypt(encoded.substring(index, index + chunkLength))
                index += chunkLength
                if (index >= encoded.length) break
                chunkLength = encoded[index].code
            }
        }

        // Takes its type and quality from the item, with no version restriction and no skipped
        // builds.
        fun fromFeedItem(item: RemoteFeedItem): com.jetbrains.toolbox.LocalApplicationsFilter {
            return com.jetbrains.toolbox.LocalApplicationsFilter(
                item.applicationType,
                item.quality,
                null,
                emptyList()
            )
        }

        fun fromFeedItem(item: com.jetbrains.toolbox.LocalFeedItem): com.jetbrains.toolbox.LocalApplicationsFilter {
            return fromFeedItem(item.feedItem)
        }

        // A filter is returned only when the settings have a filter with a non-empty
        // applicationId. Null settings, a missing filter or a blank id all throw
        // IllegalStateException.
        fun fromSettingsJSON(json: ChannelSettings?): com.jetbrains.toolbox.LocalApplicationsFilter {
            val filter = json?.filter
            if (filter != null) {
                val updtype = filter.applicationId
                if (!updtype.isNullOrEmpty()) {
                    return LocalApplicationsFilter(
                        updtype,
                        filter.quality,
                        filter.version,
                        filter.skipped
                    )
                }
            }
            throw IllegalStateException(filterStrings[1].toString())
        }

        // A value of a single character gets an extra XOR with 0x56 before the shared per-position
        // pass.
        private fun decrypt(value: String): String {
            val encipheredText = value.toCharArray()
            if (encipheredText.size < 2) {
                encipheredText[0] = (encipheredText[0].code xor 0x56).toChar()
            }
            return decryptString(120, encipheredText)
        }

        // Each character is XORed with printAlfabeticIndex XOR a key picked by its position mod 7,
        // so the pattern repeats every seven characters. The result is interned.
        private fun decryptString(printAlfabeticIndex: Int, encipheredText: CharArray): String {
            encipheredText.forEachIndexed { index, _ ->
                val key = when (index % 7) {
                    6 -> 86
                    5 -> 5
                    4 -> 56
                    3 -> 18
                    2 -> 2
                    1 -> 33
                    else -> 11
                }
                encipheredText[index] = (encipheredText[index].code xor (printAlfabeticIndex xor key)).toChar()
            }
            return String(encipheredText).intern()
        }

    }

    /**
     * The skipped list is copied so the returned UpdateFilter does not share this filter's list.
     */
    fun toFilterInSettings(): UpdateFilter {
        return UpdateFilter(
            myApplicationType,
            myQualityLevel ?: ApplicationQuality.getDefault(),
            myVersionLevel,
            mySkippedUpdates.toMutableList()
        )
    }

    fun updateFilterSettingsJSON(data: ChannelSettings): ChannelSettings {
        return data.copy(filter = toFilterInSettings())
    }

    /**
     * Any type, quality, version or expiry mismatch returns DECLINED before the skip list is
     * checked, so a skipped build that also fails a check reports DECLINED.
     */
    fun accept(feedItem: RemoteFeedItem): AcceptionLevels {
        val sameApplicationFeed = myApplicationType == feedItem.applicationType

        // An item passes when it has the same type or lists this filter's type in supersededTypes.
        if (!sameApplicationFeed && !feedItem.supersededTypes.contains(myApplicationType)) {
            return AcceptionLevels.DECLINED
        }

        val item = feedItem.quality
        // Declines items whose quality order is above the filter's. For example, with a filter
        // order of 1, an item of order 2 is declined and an item of order 0 or 1 passes.
        val qualityIsSkipped = myQualityLevel?.let { level -> level.order < item.order } ?: false
        if (qualityIsSkipped) {
            return AcceptionLevels.DECLINED
        }

        val itemVersion = feedItem.majorVersion
        // When a version is set, only items with exactly the same major version order pass.
        val versionIsSkipped = myVersionLevel?.let { level -> level.order != itemVersion.order } ?: false
        if (versionIsSkipped) {
            return AcceptionLevels.DECLINED
        }

        val expDate = feedItem.expirationDate
        // An item with no expiration date never expires here.
        if (expDate != null && expDate < Instant.now()) {
            return AcceptionLevels.DECLINED
        }


        // Builds are matched by exact string equality against the skip list.
        return if (mySkippedUpdates.contains(feedItem.build)) {
            AcceptionLevels.SKIPPED
        } else {
            AcceptionLevels.ACCEPTED
        }
    }

    fun quality() = myQualityLevel

    fun majorVersion() = myVersionLevel

    fun updateQuality(quality: ApplicationQuality) {
        myQualityLevel = quality
    }

    fun toggleVersionFilter(majorVersion: ApplicationMajorVersion) {
        // Acts as a toggle: if any version is set it is cleared, whatever the argument; otherwise
        // the argument is set.
        myVersionLevel = if (myVersionLevel != null) null else majorVersion

    }

    fun skipUpdate(build: String) {
        // Duplicates are not checked, so one build can appear more than once.
        mySkippedUpdates.add(build)
    }
}
