/*
 * Tracks install, update, rollback and downgrade actions for one store file, and derives from them
 * a newest-first list of builds used to choose an on-disk feed item. openStore reads the JSON log,
 * and the constructor replays it through applyEntry. record applies each new action the same way,
 * appends it and rewrites the whole file. The lookup methods only read that list, except that the
 * fallback in selectAndInstall records an Install.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ActionType
import com.jetbrains.toolbox.model.History
import com.jetbrains.toolbox.model.HistoryEntry
import com.jetbrains.toolbox.model.ToolboxItem
import java.io.File
import java.time.Instant
import kotlin.b.d
import kotlin.b.f
import kotlin.h.a
import org.tinylog.kotlin.Logger

open class BuildHistory internal constructor(private val historyFile: File, private var history: History) {
    /**
     * Builds are ordered newest first and are filled only by applyEntry, while history holds the
     * raw action log that gets serialized.
     */
    private val entries: MutableList<ToolboxItem> = mutableListOf()

    init {
        load()
    }

    /**
     * Replays the stored log in order. An entry whose item is not valid is skipped with a log
     * line. The first entry that throws clears both the list and the in-memory log and stops the
     * replay.
     */
    private fun load() {
        for (entry in history.entries) {
            var applied = false
            if (entry.item.isValid) {
                try {
                    applyEntry(entry)
                    applied = true
                } catch (ex: Throwable) {
                    Logger.a(ex.message)
                    entries.clear()
                    history = History()
                    break
                }
            }
            if (!applied) {
                Logger.a(strings[0])
            }
        }
    }

    fun record(item: FeedItem, action: ActionType, timestamp: Instant = Instant.now()) {
        // An install starts a new chain, so earlier builds no longer count toward rollbacks.
        if (action == ActionType.Install) {
            history = History()
            entries.clear()
        }
        val entry = HistoryEntry(action, item.getBaseItem(), JsonFormat.formatTimestamp(timestamp))
        try {
            // The entry is applied before it joins the log, so a rejected action never reaches the
            // file. On failure, the file is overwritten with an empty log instead.
            applyEntry(entry)
            history.entries.add(entry)
            writeHistory(historyFile, history)
        } catch (ex: Throwable) {
            Logger.a(ex, strings[9])
            entries.clear()
            history = History()
            try {
                writeHistory(historyFile, history)
            } catch (storeEx: Throwable) {
                Logger.error(storeEx, "${strings[19]}${historyFile}")
            }
        }
    }

    private fun applyEntry(entry: HistoryEntry) {
        when (entry.action) {
            ActionType.Install, ActionType.Update -> {
                entries.add(0, entry.item)
            }

            ActionType.Rollback, ActionType.Downgrade -> {
                // Rolling back drops the newest entry from the history
                if (entries.size >= 2) {
                    entries.removeAt(0)
                    if (entries.d() != entry.item) {
                        Logger.a("${strings[18]}${entries.d()}${strings[15]}${entry.item}")
                    }
                } else {
                    // A rollback with fewer than two builds throws, and both load and record
                    // handle that by resetting the history.
                    throw Exception("${strings[12]}${this.historyFile}")
                }
            }

            else -> return
        }
    }

    /**
     * Needs at least two feed items. It treats the first item's version as the current build,
     * finds the previous build in the history, and returns the first feed item with that version,
     * or null if either lookup fails.
     */
    fun findMatchingItem(feedItemsFromDisk: List<FeedItem>): FeedItem? =
        if (feedItemsFromDisk.size < 2) {
            null
        } else {
            (findPreviousBuild(feedItemsFromDisk[0].displayVersion) ?: return null).let { build ->
                feedItemsFromDisk.firstOrNull { it.displayVersion == build.build }
            }
        }

    fun findPreviousBuild(currentBuild: String): ToolboxItem? {
        for (entry in entries) {
            // Scans newest first, so with builds [2.0, 1.5, 1.0] and current 2.0 the result is
            // 1.5, or 1.0 if 1.5 has expired.
            if (entry.build != currentBuild) {
                // Entries dated in the past are skipped
                if (entry.expiryDate?.isBefore(Instant.now()) != true) {
                    return entry
                }
            }
        }
        return null
    }

    /**
     * Reorders feed items so those matching history builds come first, in history order, followed
     * by the rest. Lists of fewer than two items are returned unchanged.
     */
    fun filterByBuilds(feedItemsFromDisk: List<FeedItem>): List<FeedItem> =
        if (feedItemsFromDisk.size < 2) {
            feedItemsFromDisk
        } else {
            val remaining: MutableList<FeedItem> = feedItemsFromDisk.f()
            val sorted: MutableList<FeedItem> = mutableListOf()
            for (entry in entries) {
                val item = remaining.filter { it.displayVersion == entry.build }
                sorted.addAll(item)
                // Removing matched items keeps a version from being added twice when two entries
                // share a build.
                remaining.removeAll(item)
                Logger.a("${strings[11]}${entry.name} ${entry.build}${strings[17]}")
            }
            sorted.addAll(remaining)
            sorted
        }

    /**
     * Prefers the feed item that matches the newest history build present on disk.
     */
    open fun selectAndInstall(feedItemsFromDisk: List<FeedItem>): FeedItem {
        if (entries.isNotEmpty()) {
            for (entry in entries) {
                val item = feedItemsFromDisk.firstOrNull { it.displayVersion == entry.build }
                if (item != null) {
                    return item
                }
            }
            Logger.a(strings[4])
        }
        // Without a match, the fallback item is recorded as a fresh Install, which resets the
        // history to start from it.
        return feedItemsFromDisk.d().also { item ->
            this.record(item, ActionType.Install)
        }
    }

    companion object HistoryStorage {
        private val strings: Array<String> = arrayOf(
            "\u0011p\\\u001dɶ", "1D\b\u001a\u0018\nH\r^fBF\u0002д", "\u001a\u0010\u001b\u001eW", "\u0013\u0014\u007f'J\\S]qNo", "3\t^,\u0013w/\b24h\u007fOO\u0010ϧ", "3\bW;\u000b?TM/(ǊHKLq!\u001ajv+Pk", "+\u001f^}c\u0003O&(", "\u001fꚯS\u0015\u001fės\u001fD\u000b\u0006j\u0013M\u000f\u00101\u000bFJ\u001a\u001c\u0012٭\u0002^K\u001a\u001ee\u0006FJ\u001851\u000c_\u001f\u0014:$\u001c(\u0003Sd\u000b\u001aF\u001f C\u001a\"3", " NqpR8Ө", "!jH\u0004I\u00060\u0001u#\u0001\u0015", "\u0019\u0010\u0002;F2\b\u000c", "\u001fꚯS\u0015\u001fės\u001fD\u000b\u0006j\u0013M\u000f\u00101\u000bFJ\u001a\u001d\u001b˳\t[U\u000b\u001balKl\u001a\u000b0P", "&\u00104\u001a\u0018Σ", "-d_Ǉ", "\u001fꚯS\u0015\u001fės\u001fD\u000b\u0006j\u0013M\u000f\u00101\u000bFJ\u001a\u001d\u001b˳\t[U\u000b\u001ale}j\u001d", "\t$-Ϥ", "\u001014B8\r\u00180>d\u00140ݴ", "\u0004\u0000-\\ŕ", "<><ꙹ", "\u001fꚯS\u0015\u001fės\u001fD\u000b\u0006j\u0013M\u000f\u00101\u000bFJ\u001a\u001cXճN"
        )

        /**
         * Any read or decode failure, such as a missing or corrupt file, replaces the file with an
         * empty log and returns that log.
         */
        private fun readHistory(path: File): History {
            return try {
                JsonFormat.json().decodeFromString(History.serializer(), path.readText())
            } catch (ex: Throwable) {
                val newHistory = History()
                this.writeHistory(path, newHistory)
                newHistory
            }
        }

        private fun writeHistory(path: File, updatedHistory: History) {
            path.a(JsonFormat.json().encodeToString(History.serializer(), updatedHistory))
        }

        fun openStore(path: File): BuildHistory {
            return BuildHistory(path, readHistory(path))
        }
    }
}
