package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ConfigEntry
import com.jetbrains.toolbox.model.FeedGroups
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ItemAction
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Manages chronological list of build history and modifications upon this list,
 * as Toolbox events are received. Stores a state of active builds in [builds] list,
 * ordered from the most recent build to the least recent.
 */
open class BuildHistory(private val historyFile: File, private var history: FeedGroups) {

    /**
     * Stores and retrieves the build history in JSON format
     */
    companion object HistoryStore {
        private val strings = Array(20) { "" }.also { table ->
            val next = unpack("", '\u0017'.code, 8, table, 0)
            unpack("", '\''.code, 86, table, next)
        }

        private fun readHistory(path: File): FeedGroups {
            return try {
                JsonHelpers.json.decodeFromString(FeedGroups.serializer(), path.readText())
            } catch (ex: Throwable) {
                FeedGroups().also {
                    writeHistory(path, it)
                }
            }
        }

        private fun writeHistory(path: File, history: FeedGroups) {
            val text = JsonHelpers.json.encodeToString(FeedGroups.serializer(), history)
            path.writeText(text)
        }

        fun openBuildHistory(path: File): BuildHistory {
            return BuildHistory(path, readHistory(path))
        }

        // Reads length-prefixed chunks from data and deciphers each into table, starting at the given index
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decipher(key, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            return chars
        }

        private fun decipher(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 73
                    1 -> 6
                    2 -> 92
                    3 -> 71
                    4 -> 9
                    5 -> 113
                    else -> 60
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    private val builds = mutableListOf<FeedItem>()

    init {
        for (entry in history.groups) {
            if (entry.target.isValid()) {
                try {
                    applyEntry(entry)
                } catch (ex: Throwable) {
                    Logger.a(ex.message)
                    builds.clear()
                    history = FeedGroups()
                    break
                }
            } else {
                Logger.a(strings[13])
            }
        }
    }

    fun record(item: AppItem, action: ItemAction, timestamp: Instant = Instant.now()) {
        if (action == ItemAction.Install) {
            // clear up-to-date history
            history = FeedGroups().also { builds.clear() }
        }
        val feedItem = item.feedItem

        val entry = ConfigEntry(action, feedItem, JsonHelpers.formatInstant(timestamp))
        try {
            applyEntry(entry)

            history.apply { groups += entry }
            writeHistory(historyFile, history)
        } catch (ex: Throwable) {
            Logger.a(ex, strings[2])
            builds.clear()
            history = FeedGroups()
            try {
                writeHistory(historyFile, history)
            } catch (ex: Throwable) {
                Logger.error(ex, strings[19] + historyFile)
            }
        }
    }

    private fun applyEntry(entry: ConfigEntry) {
        when (entry.source) {
            ItemAction.Install, ItemAction.Update -> builds.add(0, entry.target)
            ItemAction.Rollback, ItemAction.Downgrade -> {
                // The installed version should be 1 step before, but if not, bridge the transition
                if (builds.size < 2) {
                    throw Exception(strings[18] + historyFile)
                }
                builds.removeAt(0) // Remove current version, we are going back to previous
                if (builds.first() != entry.target) {
                    Logger.a(strings[4] + builds.first() + strings[17] + entry.target)
                }
            }
            else -> { /* no op */ }
        }
    }

    fun findMatchingFeedItem(feedItemsFromDisk: List<AppItem>): AppItem? {
        if (feedItemsFromDisk.size < 2) {
            // No point in checking for downgrade
            return null
        }

        findPreviousBuild(feedItemsFromDisk[0].buildNumber)?.let { previousBuild ->
            for (feedItem in feedItemsFromDisk) {
                if (feedItem.buildNumber == previousBuild.buildNumber) {
                    return feedItem
                }
            }
        }
        return null
    }

    fun findPreviousBuild(currentBuild: String): FeedItem? {
        for (build in builds) {
            if (build.buildNumber != currentBuild &&
                build.expiresAt?.isBefore(Instant.now()) != true) {
                return build
            }
        }
        return null
    }

    fun orderFeedItems(feedItemsFromDisk: List<AppItem>): List<AppItem> {
        if (feedItemsFromDisk.size < 2) {
            // One feed item in the list, no point in reordering
            return feedItemsFromDisk
        }

        // Search within feed items, start with the previous version before the last update
        // And move that in front, so it's next-up target for downgrade/rollback
        val feedItemsFromDiskCopy = feedItemsFromDisk.toMutableList()
        val orderedFeedItems = mutableListOf<AppItem>()
        for (build in builds) {
            // A given version may match several feed items, we need them all
            val matchedItems = feedItemsFromDiskCopy.filter { it.buildNumber == build.buildNumber }
            orderedFeedItems += matchedItems
            feedItemsFromDiskCopy.removeAll(matchedItems)
            Logger.a(strings[6] + build.version + ' ' + build.buildNumber + strings[1])
        }
        orderedFeedItems += feedItemsFromDiskCopy // Append remaining items, if any
        return orderedFeedItems
    }

    /**
     * Select an item to auto-install or downgrade to, according to the history.
     * Defaults to the most recent build in the feed.
     */
    open fun selectInstallItem(feedItemsFromDisk: List<AppItem>): AppItem {
        if (builds.isNotEmpty()) {
            // Get most recent build that is still visible in the feed
            for (build in builds) {
                for (feedItem in feedItemsFromDisk) {
                    if (feedItem.buildNumber == build.buildNumber) {
                        return feedItem
                    }
                }
            }
            // No match, abort history and use feed order
            Logger.a(strings[10])
        }
        val recent = feedItemsFromDisk.first()
        record(recent, ItemAction.Install)
        return recent
    }
}
