package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ActionType
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.HistoryEntry
import com.jetbrains.toolbox.model.HistoryLog
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * Stores the history of installed items in a file, allows to
 * decide which version to install or whether to downgrade or perform a rollback
 */
internal open class InstallHistory(
    private val file: File,
    private var history: HistoryLog,
) {
    /**
     * The list of installed items, the first item is the currently installed version
     */
    private val entries: MutableList<FeedItem> = mutableListOf()

    init {
        for (entry in history.entries) {
            if (entry.tool.isValid()) {
                try {
                    applyEntry(entry)
                } catch (e: Throwable) {
                    Logger.info(e.message)
                    entries.clear()
                    history = HistoryLog()
                    return
                }
            } else {
                Logger.info("invalid history entry")
            }
        }
    }

    /**
     * Records current action in the history file
     */
    fun record(item: InstalledItem, action: ActionType, timestamp: Instant = Instant.now()) {
        if (action == ActionType.Install) {
            history = HistoryLog()
            entries.clear()
        }

        val entry = HistoryEntry(action, item.baseItem, JsonUtils.format(timestamp))
        try {
            applyEntry(entry)
            history.entries.add(entry)
            save(file, history)
        } catch (th: Throwable) {
            Logger.warn(th, "failed to add entry to history")
            entries.clear()
            history = HistoryLog()
            try {
                save(file, history)
            }
            catch (th2: Throwable) {
                Logger.error(th2, "failed to wipe history file$file")
            }
        }
    }

    private fun applyEntry(entry: HistoryEntry) {
        when (entry.action) {
            ActionType.Install,
            ActionType.Update -> entries.add(0, entry.tool)

            ActionType.Rollback,
            ActionType.Downgrade -> {

                if (entries.size < 2) {
                    throw Exception("cannot remove any entries from empty history $file")
                }

                entries.removeAt(0)

                if (entries.last() != entry.tool) {
                    Logger.info("last installed ${entries.last()} doesn't match current history ${entry.tool}")
                }
            }

            else -> return
        }
    }

    /**
     * Selects the most recent entry of another build whose date is not yet in the past
     * @param currentBuild Current install's location you want to find fallback version for.
     */
    fun findFallbackEntry(currentBuild: String): FeedItem? {
        for (entry in entries) {
            val date = entry.date
            // find previous version
            if (entry.location != currentBuild && (date == null || !date.isBefore(Instant.now()))) {
                return entry
            }
        }
        return null
    }

    /**
     * Selects the installed item matching the fallback entry of the current build
     * @param feedItemsFromDisk Current list of installed versions corresponding to the current installed build.
     */
    fun findFallbackItem(feedItemsFromDisk: List<InstalledItem>): InstalledItem? {
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        val currentItem = feedItemsFromDisk[0]
        val entry = findFallbackEntry(currentBuild = currentItem.location) ?: return null

        return feedItemsFromDisk.find { it.location == entry.location }
    }

    /**
     * Groups the installed items by build values according to the order of the history entries
     */
    fun groupByBuild(feedItemsFromDisk: List<InstalledItem>): List<InstalledItem> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }

        val sourceList = feedItemsFromDisk.toMutableList()
        val outputList = mutableListOf<InstalledItem>()
        for (ent in entries) {
            val sameItems = sourceList.filter { it.location == ent.location }
            outputList.addAll(sameItems)
            sourceList.removeAll(sameItems)
            Logger.info("found existing installation with the same feedItem location ${ent.name} ${ent.location}")
        }
        outputList.addAll(sourceList)
        return outputList
    }

    /**
     * Decides which item should be used. It's either the first one found in the history
     * or, failing that, the fallback item, which is then recorded as a fresh install.
     */
    open fun pickItem(feedItemsFromDisk: List<InstalledItem>): InstalledItem {
        if (entries.isNotEmpty()) {
            for (ent in entries) {
                for (item in feedItemsFromDisk) {
                    if (item.location == ent.location) {
                        return item
                    }
                }
            }

            Logger.info("Cannot find history entry amongst available feedItems. Falling back to the latest one")
        }
        val installedItem = feedItemsFromDisk.last()
        record(item = installedItem, action = ActionType.Install)
        return installedItem
    }

    companion object {
        private fun save(file: File, history: HistoryLog) {
            HistoryStore().save(file, history)
        }
    }
}
