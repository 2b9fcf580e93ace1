/*
 * Rebuilds an in-memory stack of AppDescriptor builds, newest first, by replaying the stored
 * ItemList3 history at construction, then keeps stack, history and file in step. record applies
 * one action to the stack, appends it to the history and rewrites the whole history as JSON to the
 * file. Install and Update push a build onto the front; Rollback and Downgrade pop the front and
 * need at least two builds. Any failure while applying clears both stack and history. The query
 * methods read the stack to pick a fallback build, order feed items by build recency, or choose an
 * item, recording an Install when no known build is on disk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ItemAction
import com.jetbrains.toolbox.serialization.ItemList3
import com.jetbrains.toolbox.serialization.PageEntry
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Keeps a persistent history of install, update, rollback and downgrade actions
 * and uses it to order and pick feed items.
 */
open class FeedTracker(private val file: File, private var history: ItemList3) {
    companion object {
        // String table kept encoded in the class and decoded once at class load.
        private val strings: Array<String> = decodeStrings()

        /**
         * Each save overwrites the file with the complete history, not just the newest entry.
         */
        private fun saveHistory(file: File, history: ItemList3) {
            file.writeText(Json.encodeToString(ItemList3.serializer(), history))
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(20)
            val count = decodeSegment("", 9, 98, out, 0)
            decodeSegment("", 45, 44, out, count)
            return out as Array<String>
        }

        // Each chunk is prefixed by a char holding its length; the first chunk's length is given.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 9
                    1 -> 35
                    2 -> 73
                    3 -> 70
                    4 -> 59
                    5 -> 40
                    else -> 87
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    // Known builds, newest first.
    private val builds = mutableListOf<AppDescriptor>()

    /**
     * Property initializers and init blocks run in declaration order, so `builds` must stay above
     * this block or replay would hit an uninitialized list.
     */
    init {
        replayHistory()
    }

    private fun replayHistory() {
        for (entry in history.items) {
            // Entries whose target timestamp cannot be parsed are skipped and only logged, so they
            // never reach the stack.
            val valid = if (entry.target.canParseTimestamp) {
                try {
                    applyEntry(entry)
                    true
                } catch (t: Throwable) {
                    Logger.a(t.message)
                    builds.clear()
                    history = ItemList3()
                    return
                }
            } else {
                false
            }

            if (!valid) {
                Logger.a(strings[8])
            }

        }
    }

    fun record(item: InstalledTool, action: ItemAction, timestamp: Instant = Instant.now()) {
        // An Install starts the history over, so only actions since the latest install survive.
        // For example, Install A, Update B, Install C leaves a history of just C.
        if (action == ItemAction.Install) {
            history = ItemList3()
            builds.clear()

        }

        val target = item.settings

        val entry = PageEntry(action, target, JsonFactory.formatInstant(timestamp))
        try {
            // The entry is applied before it is appended, so an entry that throws never lands in
            // the history.
            applyEntry(entry)
            history.items.add(entry)
            saveHistory(file, history)
        } catch (ex: Throwable) {
            Logger.a(ex, strings[3])
            builds.clear()
            history = ItemList3()
            try {
                saveHistory(file, history)
            } catch (ex2: Throwable) {
                Logger.error(ex2, strings[7] + file)
            }
        }
    }

    private fun applyEntry(entry: PageEntry) {
        when (entry.source) {
            ItemAction.Install, ItemAction.Update -> {
                // Index 0 is always the newest build.
                builds.add(0, entry.target)
            }
            ItemAction.Rollback, ItemAction.Downgrade -> {
                // Stepping back needs a build to return to, so a stack of zero or one throws. The
                // callers catch this and reset everything.
                if (builds.size < 2) {
                    throw Exception(strings[5] + file)
                }

                builds.removeAt(0)

                // After stepping back, the newest remaining build is expected to be the entry's target.
                if (builds.first() != entry.target) {
                    Logger.a(strings[18] + builds.first() + strings[9] + entry.target)
                }
            }
            else -> {}
        }
    }

    fun findMatchingItem(feedItemsFromDisk: List<InstalledTool>): InstalledTool? {
        // With fewer than two items there is nothing to fall back to.
        if (feedItemsFromDisk.size < 2) return null

        // The first item's version is taken as the current build.
        val rejectBuild = findFallbackBuild(feedItemsFromDisk[0].version)
        rejectBuild?.let { rb ->
            for (item in feedItemsFromDisk) {
                if (item.version == rb.build) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * Scans newest first and returns the first build that differs from the current one and whose
     * timestamp is null or not in the past. For builds [B2, B1 (past), B0 (null)] and current B2,
     * B2 and B1 are skipped and B0 is returned.
     */
    fun findFallbackBuild(currentBuild: String): AppDescriptor? {
        for (it in builds) {
            if (it.build != currentBuild) {
                val instant = it.parsedTimestamp
                if (instant == null || !instant.isBefore(Instant.now())) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Items are grouped by build recency, and items matching no known build keep their original
     * order at the end. For builds [2, 1] and items [v1, v3, v2], the result is [v2, v1, v3].
     */
    fun sortByBuildOrder(feedItemsFromDisk: List<InstalledTool>): List<InstalledTool> {
        if (feedItemsFromDisk.size < 2) return feedItemsFromDisk

        val itemsSorted = feedItemsFromDisk.toMutableList()
        val freshItems = mutableListOf<InstalledTool>()
        for (it in builds) {
            val matching = mutableListOf<InstalledTool>()
            for (item in itemsSorted) {
                if (item.version == it.build) {
                    matching.add(item)
                }

            }
            freshItems.addAll(matching)
            // Matched items are removed so each item is placed once and the leftovers are exactly
            // the unmatched ones.
            itemsSorted.removeAll(matching)
            Logger.a(strings[16] + it.id + ' ' + it.build + strings[19])
        }

        freshItems.addAll(itemsSorted)
        return freshItems
    }

    open fun selectItem(feedItemsFromDisk: List<InstalledTool>): InstalledTool {
        if (builds.isNotEmpty()) {
            // Returns the disk item for the newest known build that is present, even if an older
            // build's item appears earlier in the list.
            for (rb in builds) {
                for (item in feedItemsFromDisk) {
                    if (item.version == rb.build) return item
                }
            }
            Logger.a(strings[11])
        }
        // The list must be non-empty here, since first() throws otherwise. Recording an Install
        // resets the history to this single item.
        val item = feedItemsFromDisk.first()
        record(item = item, ItemAction.Install)
        return item
    }
}
