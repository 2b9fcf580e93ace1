/*
 * Persists a channel's install actions as a JSON item list and replays them into a newest-first
 * stack of manifests. Install and Update push onto the stack, while Downgrade and Rollback pop it.
 * open reads the file, the init block replays its items, and record appends a new action and
 * rewrites the whole file. The stack then drives which feed build is preferred, through
 * findAvailableBuild, findMatchingItem, groupByBuild and pickAndInstall.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ActionType
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.Item
import com.jetbrains.toolbox.serialization.ItemList2
import org.tinylog.b.VX
import java.io.File
import java.time.Instant

open class InstallHistory(private val filePath: File, history: ItemList2) {
    companion object HistoryStore {
        // encoded text table, split into length-prefixed chunks
        private val strings: Array<String> = Array(20) { "" }.also { table ->
            val count = decodeBlob("", 12, 89, table, 0)
            decodeBlob("", 17, 105, table, count)
        }

        private fun readHistory(path: File): ItemList2 {
            try {
                return JsonCodec2.lenientJson.decodeFromString(ItemList2.serializer(), path.readText())
            } catch (e: Throwable) {
                // an unreadable history is replaced with an empty one
                val newHistory = ItemList2()
                // The replacement list is written outside the try, so if this write throws, the
                // error propagates out of open.
                writeHistory(path, newHistory)
                return newHistory
            }
        }

        private fun writeHistory(path: File, history: ItemList2) {
            // The entire list is rewritten on every call; nothing is appended in place.
            path.writeText(JsonCodec2.lenientJson.encodeToString(ItemList2.serializer(), history))
        }

        fun open(path: File): InstallHistory {
            return InstallHistory(path, readHistory(path))
        }

        // reads chunks until the blob ends; after the first chunk each length is the char that follows a chunk
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = decode(key, blob.substring(position, position + length))
                position += length
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 82
                    1 -> 41
                    2 -> 123
                    3 -> 42
                    4 -> 58
                    5 -> 127
                    else -> 76
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * This is replaced wholesale on an Install and after any failure, so earlier items drop out of
     * the file at the next write.
     */
    private var history: ItemList2 = history
    /**
     * Index 0 is the currently enabled manifest and later entries are older ones.
     */
    private val enableditems = mutableListOf<AppManifest>()

    fun record(item: BuildInfo, action: ActionType, timestamp: Instant = Instant.now()) {
        // An Install starts a new history, discarding all previous items and the stack.
        if (action == ActionType.Install) {
            history = ItemList2()
            enableditems.clear()
        }

        val newInstallEntry = Item(action, item.settings, JsonCodec2.formatInstant(timestamp))
        try {
            applyEnableList(newInstallEntry)
            history.items.add(newInstallEntry)
            // The file is written only after applyEnableList succeeds, so a rejected rollback
            // never reaches disk.
            writeHistory(filePath, history)
        } catch (e: Throwable) {
            // On failure the in-memory state and the file are both reset to empty, and a failure
            // of that reset write is only logged.
            VX.j.a(e, strings[13])
            enableditems.clear()
            history = ItemList2()
            try {
                writeHistory(filePath, history)
            } catch (e: Throwable) {
                VX.j.d(e, "${strings[6]}$filePath")
            }
        }
    }

    private fun applyEnableList(installEntry: Item) {
        when (installEntry.source) {
            ActionType.Install, ActionType.Update -> {
                enableditems.add(0, installEntry.options)
            }
            ActionType.Downgrade, ActionType.Rollback -> {
                // Popping needs at least two entries, so a previous manifest remains to become
                // current. For example, with [B2, B1], a Rollback to B1 removes B2 and leaves B1
                // first.
                if (enableditems.size < 2)
                    throw Exception("${strings[14]}$filePath")
                enableditems.removeAt(0)
                // A mismatch between the new top and the entry's options is only logged; the pop
                // still stands.
                if (enableditems.first() != installEntry.options) {
                    VX.j.a("${strings[2]}${enableditems.first()}${strings[11]}${installEntry.options}")
                }
            }
            else -> {}
        }
    }

    fun findAvailableBuild(currentBuild: String): AppManifest? {
        // This searches newest first, and a null releaseInstant passes because the comparison
        // yields null rather than true.
        return enableditems.firstOrNull() { historyItem ->
            // skip the build that is currently installed
            historyItem.build != currentBuild &&
                    // its date, if set, must not have passed yet
                    historyItem.releaseInstant?.isBefore(Instant.now()) != true
        }
    }

    fun findMatchingItem(feedItemsFromDisk: MutableList<BuildInfo>): BuildInfo? {
        // with fewer than two items there is nothing to pick from
        if (feedItemsFromDisk.size < 2)
            return null

        // The version of the first feed item is treated as the currently installed build.
        val topItem = findAvailableBuild(feedItemsFromDisk[0].itemVersion)
        return topItem?.let { itemInHistory ->
            feedItemsFromDisk.find { item -> item.itemVersion == itemInHistory.build }
        }
    }

    fun groupByBuild(feedItemsFromDisk: MutableList<BuildInfo>): MutableList<BuildInfo> {
        // do no work if there is nothing to be sorted
        if (feedItemsFromDisk.size < 2)
            return feedItemsFromDisk

        val origList = feedItemsFromDisk.toMutableList()
        val retList = mutableListOf<BuildInfo>()
        // Each stack entry, newest first, pulls its matching feed items to the front. For example,
        // feed [v3, v2, v1] with stack [v1, v2] becomes [v1, v2, v3].
        for (item in enableditems) {
            val topFamilies = origList.filter { feedListItem ->
                feedListItem.itemVersion == item.build
            }
            retList.addAll(topFamilies)
            origList.removeAll(topFamilies)
            VX.j.a("${strings[10]}${item.packageInfo} ${item.build}${strings[16]}")
        }

        // Items matching no stack entry keep their original relative order at the end.
        retList.addAll(origList)
        return retList
    }

    open fun pickAndInstall(feedItemsFromDisk: MutableList<BuildInfo>): BuildInfo {
        if (enableditems.isNotEmpty()) {
            // The stack is in newest-first order, so the most recently enabled build that is
            // present in the feed wins.
            for (item in enableditems) {
                feedItemsFromDisk.find { item.build == it.itemVersion }?.let {
                    // no need to record, this item is already in install history
                    return it
                }
            }
            VX.j.a(strings[3])
        }

        // fall back to installing the first item of the list
        val item = feedItemsFromDisk.first()
        // Recording an Install here also wipes the earlier history and the stack.
        record(item, ActionType.Install)
        return item
    }

    /**
     * This block sits after the property declarations because Kotlin runs initializers in textual
     * order, and enableditems must already exist here.
     */
    init {
        for (item in this.history.items) {
            // skip if options are invalid
            if (!item.options.isValid) {
                VX.j.a(strings[4])
                continue
            }

            try {
                // Replay uses the same rules as record, so a persisted invalid rollback is caught
                // here too.
                applyEnableList(item)
            } catch (e: Throwable) {
                VX.j.a(e.message)
                enableditems.clear()
                // Only the in-memory state is reset here; the file keeps its content until the
                // next record writes it.
                this.history = ItemList2()
                break
            }
        }
    }
}
