/*
 * Picks the newest accepted feed item that the host build's major version allows, and reports
 * whether it is newer than the running version. checkForUpdate reads the tool list and the
 * connection settings, and runs findNewerFeedItem to choose a candidate. It then asks the
 * capability checker for details on that candidate and builds a list of versions, one per major,
 * with buildPackageList. All of this goes into a CheckForUpdate whose filter state marks an update
 * as available only when a candidate was found. Log text comes from a string table, looked up by
 * index, that the companion builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.ConnectionInfo
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.Version
import com.jetbrains.toolbox.model.VersionInfo
import org.tinylog.kotlin.Logger

/**
 * Looks up the newest accepted feed item that is newer than the current version.
 */
class UpdateChecker(
    private val settings: ItemListSource,
    private val provider: ItemProvider,
    private val source: CapabilityChecker,
    private val currentVersion: String,
) {

    /**
     * When no newer item exists, the result still holds the full version list, while the version
     * and release note are null and the details are empty.
     */
    fun checkForUpdate(): CheckForUpdate {
        val list = settings.getTools()
        val hostSettings = provider.getSettings().connection

        val newFeedItem = findNewerFeedItem(currentVersion, list, hostSettings)
        val isSecure = hostSettings.isSecure

        val updateAvailable = newFeedItem != null
        val availableVersion = newFeedItem?.versionName
        val releaseNoteItem = newFeedItem?.releaseNote

        // A null answer from matchFeedItem is treated as no details, so details is never null.
        val details =
            if (newFeedItem != null) source.matchFeedItem(newFeedItem) ?: emptyList() else emptyList()

        // provider.getSettings() is called a second time here, and the version list takes the host
        // build from this fresh settings object.
        val versions = FeedItemList(
            buildPackageList(provider.getSettings(), list)
        )

        return CheckForUpdate(
            isSecure,
            newFeedItem,
            VersionFilterState(
                updateAvailable,
                availableVersion,
                releaseNoteItem,
                false,
                details = details,
                allAvailableVersions = versions
            )
        )
    }

    private fun findNewerFeedItem(
        currentVersion: String,
        items: List<FeedItem>,
        hostSettings: ConnectionInfo
    ): FeedItem? {
        // Items whose major version is above the host build's major are dropped; for example, with
        // host major 3, items of major 2 and 3 stay and items of major 4 are removed.
        val filtered = items
            .asSequence()
            .filter { FeedItemTypes.isAccepted(it.type) && it.version.major <= hostSettings.info.buildVersion.major }
            .toList()

        if (filtered.isEmpty()) {
            Logger.info(strings[1])
            return null
        }

        // The candidate is the greatest item under FeedItem.versionComparator.
        val sorted = filtered.sortedWith(FeedItem.versionComparator())
        val latestVersionItem = sorted.last()

        // A candidate equal to the current version is not an update, so both equal and older
        // candidates return null.
        if (Version(latestVersionItem.versionName) <= Version(currentVersion)) {
            Logger.info(strings[5] + latestVersionItem.versionName + strings[0])
            return null
        }

        Logger.info(strings[7] + latestVersionItem.versionName)

        return latestVersionItem
    }

    private fun buildPackageList(hostSettings: AppSettings, items: List<FeedItem>): List<VersionInfo> {
        // toMap keeps the last item seen for each major version, so a later feed entry replaces an
        // earlier one with the same major.
        val packages = items.asSequence()
            .filter { FeedItemTypes.isAccepted(it.type) }
            .map { feedItem -> feedItem.majorVersion to feedItem.version }
            .toMap()

        val currentPackageId = hostSettings.connection.info.buildVersion
        // The host's own build is added only when its major is nonzero, its name is non-empty and
        // no accepted feed entry already has that major, so a feed entry wins over the host build.
        val shouldAddCurrent = currentPackageId.major != 0 && currentPackageId.name.isNotEmpty() && !packages.containsKey(currentPackageId.major)
        val packagesWithCurrent = if (shouldAddCurrent) {
            packages.plus(currentPackageId.major to currentPackageId)
        } else packages

        // Sorting by the major-version key returns the versions in ascending major order; for
        // example, keys 3, 1 and 2 come out as the versions for 1, 2 and 3.
        return packagesWithCurrent.toSortedMap().values.toList()
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blobs of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            var count = 0
            var blob = ""
            var key = 46
            var chunkLength = 13
            var index = -1
            var lastBlob = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < blob.length) {
                    chunkLength = blob[index].code
                } else if (lastBlob) {
                    return result
                } else {
                    blob = ""
                    key = 4
                    chunkLength = 25
                    index = -1
                    lastBlob = true
                }
            }
        }

        /**
         * Only one-character chunks get this extra XOR before decode runs.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask picked by its index modulo 7, so the mask
         * pattern repeats every seven characters, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 52
                    1 -> 93
                    2 -> 19
                    3 -> 28
                    4 -> 61
                    5 -> 38
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
