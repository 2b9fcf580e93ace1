/*
 * Keeps a newest-first list of builds and persists each newly recorded action to a file. At
 * construction the list is rebuilt by replaying the entries of a HistoryStore. The constructor and
 * record both pass entries through applyEntry, which pushes builds on Install or Update and pops
 * them on Rollback or Downgrade. Any failure in that path empties both the list and the store. The
 * lookup methods match feed items to builds by comparing displayVersion with each build's version,
 * walking from newest to oldest.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ActionType
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.HistoryEntry
import com.jetbrains.toolbox.serialization.HistoryStore
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

open class FeedHistory(private val file: File, private var history: HistoryStore) {
    private val builds = mutableListOf<Defaults2>()

    init {
        for (entry in this.history.entries) {
            // Entries that fail isUsable stay in the store but are not replayed into builds.
            if (!entry.item.isUsable()) {
                Logger.info("Skip old or remote [item] entry")
                continue
            }
            try {
                applyEntry(entry)
            } catch (e: Throwable) {
                // A broken history is discarded and not replayed any further
                Logger.info(e.message)
                builds.clear()
                this.history = HistoryStore()
                break
            }
        }
    }

    /**
     * Install starts a fresh history, so Install A followed by Update B gives [B, A]. The entry is
     * applied before it is stored and written, so an entry that fails to apply is never saved; an
     * empty store is written instead.
     */
    fun record(item: ChannelItem, action: ActionType, timestamp: Instant = Instant.now()) {
        if (action == ActionType.Install) {
            this.history = HistoryStore()
            builds.clear()
        }
        val entry = HistoryEntry(
            item = item.details,
            action = action,
            timestamp = JsonCodec.format(timestamp)
        )
        try {
            applyEntry(entry)
            this.history.entries.add(entry)
            writeHistory(file, this.history)
        } catch (ex: Throwable) {
            Logger.warn(ex, "Applying build to history failed. Reset history store")
            builds.clear()
            this.history = HistoryStore()
            try {
                writeHistory(file, this.history)
            } catch (cause: Throwable) {
                Logger.error(cause, "Cannot rewrite history to $file")
            }
        }
    }

    private fun applyEntry(entry: HistoryEntry) {
        when (entry.action) {
            ActionType.Install, ActionType.Update -> {
                this.builds.add(0, entry.item)
            }
            ActionType.Rollback, ActionType.Downgrade -> {
                // Two builds are needed so one remains after the newest is dropped; with only one,
                // first() would have nothing to read.
                if (this.builds.size < 2) {
                    throw Exception("Invalid history store $file")
                }
                this.builds.removeAt(0)
                // A mismatch with the expected target is only logged; the removal stands.
                if (this.builds.first() != entry.item) {
                    Logger.info("Build ${this.builds.first()} != ${entry.item}")
                }
            }
            else -> return
        }
    }

    fun findMatchingItem(feedItemsFromDisk: List<ChannelItem>): ChannelItem? {
        // With fewer than two items there is no other item to offer.
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        val previousBuild = findPreviousBuild(feedItemsFromDisk[0].displayVersion)
        previousBuild?.let {
            feedItemsFromDisk.forEach { item ->
                if (item.displayVersion == previousBuild.version) {
                    return item
                }
            }
        }
        return null
    }

    fun findPreviousBuild(currentBuild: String): Defaults2? {
        this.builds.forEach { build ->
            if (build.version != currentBuild && build.expiresAt?.isBefore(Instant.now()) != true) {
                return build
            }
        }
        return null
    }

    fun groupByBuild(feedItemsFromDisk: List<ChannelItem>): List<ChannelItem> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }
        val items = feedItemsFromDisk.toMutableList()
        val result = mutableListOf<ChannelItem>()
        this.builds.forEach { build ->
            val matched = mutableListOf<ChannelItem>()
            items.forEach {
                if (it.displayVersion == build.version) {
                    matched.add(it)
                }
            }
            result.addAll(matched)
            items.removeAll(matched)
            Logger.info("Suggested ${build.label} ${build.version} upgrades/downgrade item is found")
        }
        // Items that match no build keep their order after all matched ones; for example, builds
        // [B, A] and items [A, C, B] give [B, A, C].
        result.addAll(items)
        return result
    }

    open fun selectAndInstall(feedItemsFromDisk: List<ChannelItem>): ChannelItem {
        if (builds.isNotEmpty()) {
            // Returns the disk item matching the newest build it can, without recording anything.
            builds.forEach { build ->
                feedItemsFromDisk.forEach {
                    if (it.displayVersion == build.version) {
                        return it
                    }
                }
            }
            Logger.info("Suggested previous/late build not found. Fallback to latest.")
        }
        // The fallback records an Install, which resets the history; an empty list makes first()
        // throw NoSuchElementException.
        val item = feedItemsFromDisk.first()
        record(item, ActionType.Install)
        return item
    }
}
