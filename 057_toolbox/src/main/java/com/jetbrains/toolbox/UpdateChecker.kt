/*
 * Finds the newest acceptable feed item that is newer than the running version and packs it, its
 * release notes and a build list into a ToolRecord. checkForUpdate drives the flow: it reads the
 * feed and metadata, gets the candidate from selectNewestUpdate, then builds the list through
 * buildFeed and updateFeedWithUpgradeItems. Log messages come from a companion string table built
 * once from two encoded segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelOption
import com.jetbrains.toolbox.model.NotificationSettings
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.ToolboxSettings
import com.jetbrains.toolbox.model.Version2
import org.tinylog.kotlin.Logger

/**
 * Looks in the feed for an update newer than the current version.
 */
class UpdateChecker(
    private val source: FeedListSource,
    private val provider: MetadataProvider,
    private val releaseNotes: DataStore,
    private val currentVersion: String
) {

    fun checkForUpdate(): ToolRecord {
        val feed = source.getItems()
        val metadata = provider.getMetadata()

        val notifications = metadata.notifications

        val newestUpdate = selectNewestUpdate(currentVersion, feed, notifications)

        // An update counts as ready exactly when a candidate survived the filters and the version
        // check; updateSilently is fixed to false.
        val appUpdate = newestUpdate != null
        // Taken from the notification settings alone, so it can be true even when no update was
        // found.
        val channelAvailable = notifications.isEnabled()

        // Release notes are read only for a found update; otherwise the null result becomes an
        // empty string.
        val releaseNotes = newestUpdate?.let { this.releaseNotes.readReleaseNotes(it) }.orEmpty()
        val feedItemList = buildFeed(provider.getMetadata(), feed)

        val appSettings = AppSettings(
            canUpdateNow = appUpdate,
            updateVersion = newestUpdate?.version,
            updateInfo = newestUpdate?.updateInfo,
            updateSilently = false,
            releaseNotes = releaseNotes,
            feedItemList = feedItemList
        )

        return ToolRecord(channelAvailable, newestUpdate, appSettings)
    }

    private fun selectNewestUpdate(
        currentVersion: String,
        feed: List<ToolboxItem>,
        update: NotificationSettings
    ): ToolboxItem? {
        val updates = feed
            .filter { UpdateManager2.helper.accepts(it.features) }
            .filter { it.build.number <= update.getChannelSettings().getOption().number }
            .toMutableList()

        if (updates.isEmpty()) {
            Logger.info(strings[0])
            return null
        }

        updates.sortWith(ToolboxItem.comparator)
        // The last element is the greatest by ToolboxItem.comparator, while the check below
        // compares with Version2.
        val newestUpdate = updates.last()

        // Equal versions count as no update; only a version Version2 ranks strictly above the
        // current one is returned.
        if (Version2(newestUpdate.version) <= Version2(currentVersion)) {
            Logger.info(strings[4] + newestUpdate.version + strings[8])
            return null
        }

        Logger.info(strings[5] + newestUpdate.version)
        return newestUpdate
    }

    private fun buildFeed(metaData: ToolboxSettings, feed: List<ToolboxItem>): ItemList {
        val update = metaData.notifications
        val withUpgrade = updateFeedWithUpgradeItems(feed, update)

        return ItemList(withUpgrade)

    }

    private fun updateFeedWithUpgradeItems(
        feed: List<ToolboxItem>,
        update: NotificationSettings,
    ): List<ChannelOption> {
        // Keys are each accepted item's buildNumber; when two items share one, associate keeps the
        // later item's build.
        val feedWithMetadata =
            feed.filter { UpdateManager2.helper.accepts(it.features) }.associate { it.buildNumber to it.build }
        val activeBuild = update.getChannelSettings().getOption()

        // The active build is added only when its number is nonzero, its name is non-empty and its
        // number is not already a key. Example: keys 3 and 1 plus an active build numbered 2 yield
        // builds ordered 1, 2, 3; with number 0 they yield 1, 3.
        return if (activeBuild.number == 0 || activeBuild.name.isEmpty() || feedWithMetadata.containsKey(activeBuild.number)) {
            feedWithMetadata.toSortedMap().values.toList()
        } else {
            feedWithMetadata.plus(Pair(activeBuild.number, activeBuild)).toSortedMap().values.toList()
        }
    }

    companion object {
        // Decodes the obfuscated string table.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(9)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '\u001f'.code
            var start = -1
            // The first segment starts with 31-character chunks under key 99; after it is used up
            // the loop switches to the second segment with 8 and key 115, and count keeps running
            // so both fill one array.
            var key = 99
            var secondPart = false
            while (true) {
                start++
                result[count++] = decode(key, mask(encoded.substring(start, start + chunkLength)))
                start += chunkLength
                if (start < length) {
                    chunkLength = encoded[start].code
                    continue
                }
                if (secondPart) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = '\b'.code
                start = -1
                key = 115
                secondPart = true
            }
            return@run result as Array<String>
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 35

                    1 -> 67

                    2 -> 125

                    3 -> 53

                    4 -> 22

                    5 -> 73

                    else -> 18
                }
                // The XOR mask is key XOR a salt picked by index mod 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
