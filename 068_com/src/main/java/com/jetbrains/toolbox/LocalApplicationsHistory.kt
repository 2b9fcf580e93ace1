/*
 * Rebuilds a most-recent-first stack of feed items from a persisted installation history and uses
 * it to pick rollback targets, order installations found on disk, and choose the active one. The
 * constructor replays each valid history entry through analyzeNewEntry: Install and Update push
 * onto the front, while Rollback and Downgrade pop the front. If any replay step throws, the
 * history and the stack are both reset to empty. addHistoryEntry replays, appends and saves each
 * new entry. fromFile loads the JSON file, writing a fresh empty history when the file cannot be
 * read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.common.datetime.toISOString
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * myItems must always be the replay of myHistory.history, so every path that replaces one also
 * clears or rebuilds the other.
 */
open class LocalApplicationsHistory(
    private val myHistoryFilePath: File, myHistory: InstallationHistory,
) {
    private var myHistory: InstallationHistory
    /**
     * Index 0 is the most recent build, and older builds follow behind it.
     */
    private val myItems: MutableList<RemoteFeedItem?>

    init {
        this.myHistory = myHistory
        myItems = ArrayList()
        for (entry in myHistory.history) {
            // Entries with invalid items stay in myHistory but are left out of the stack.
            if (entry.item!!.isValid) {
                try {
                    analyzeNewEntry(entry)
                } catch (e: Throwable) {
                    Logger.debug(e.message)
                    // This reset is only in memory; the file on disk is overwritten at the next
                    // save.
                    myItems.clear()
                    this.myHistory = InstallationHistory()
                    break
                }
            } else {
                Logger.debug(strings[0])
            }
        }
    }

    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant = Instant.now()) {
        if (action == HistoryAction.Install) {
            // a fresh install starts a new history
            myHistory = InstallationHistory()
            myItems.clear()
        }
        val feedItem = item.feedItem
            val s = toISOString(timestamp)
        val element = InstallationHistoryEntry(action, feedItem, s)
        // The entry is replayed before it is appended, so an entry that throws is never recorded;
        // each accepted entry rewrites the file at once.
        try {
            analyzeNewEntry(element)
            myHistory.history.add(element)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (e: Throwable) {
            Logger.debug(e, strings[12])
            myItems.clear()
            myHistory = InstallationHistory()
            try {
                // A failure while saving the reset history is only logged, so the empty state may
                // live only in memory.
                saveHistory(myHistoryFilePath, myHistory)
            } catch (e2: Throwable) {
                Logger.error(e2, strings[17] + myHistoryFilePath)
            }
        }
    }

    private fun analyzeNewEntry(entry: InstallationHistoryEntry) {
        when (entry.action) {
            // Example: Install A, Update B, Update C gives [C, B, A]; a Rollback to B then removes
            // C and leaves B at the front.
            HistoryAction.Install, HistoryAction.Update -> myItems.add(0, entry.item)
            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                // Two items are needed so a front item remains after the pop; otherwise the throw
                // makes the caller reset the whole history.
                if (myItems.size < 2) {
                    throw Exception(strings[11] + myHistoryFilePath)
                }
                myItems.removeAt(0)
                // A mismatched target is only logged; the pop has already happened.
                if (myItems.first() != entry.item) {
                    Logger.debug(strings[18] + myItems.first() + strings[2] + entry.item)
                }
            }

            else -> return
        }
    }

    /**
     * Exposes the live backing list, not a snapshot.
     */
    val history: List<InstallationHistoryEntry>
        get() = myHistory.history

    /**
     * returns the disk item whose build matches the rollback item for the first disk item,
     * or null if there is none
     */
    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        // The first disk item is taken as current. Example: stack [C, B, A] and disk [C, A] picks
        // B as the rollback item, finds no disk item with B's build, and returns null.
        val item = getRollbackItem(feedItemsFromDisk[0].build)
        if(item!=null) {
            for(diskItem in feedItemsFromDisk){
                if(diskItem.build == item.build) return diskItem
            }
        }

        return null
    }

    /**
     * returns the first known item that is not the current build and has not expired
     */
    fun getRollbackItem(currentBuild: String): RemoteFeedItem? {

        // Stack order means the newest non-current build wins; an item with no expiration date
        // never counts as expired.
        for (item in myItems) {
            if (item!!.build == currentBuild) continue
            // if an item has expired, we cannot use it
            if (item.expirationDate?.isBefore(Instant.now()) == true) continue

            return item
        }
        return null
    }

    /**
     * Disk items come out in stack order, and those matching no known build follow in their
     * original order. Example: stack [C, A] and disk [X, A, C] gives [C, A, X].
     */
    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>): List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) return feedItemsFromDisk

        val itemsToSort = ArrayList(feedItemsFromDisk)
        val res = ArrayList<LocalFeedItem>()
        for (item in myItems) {
            // Every disk item sharing the build is moved together, so duplicates stay adjacent.
            val found = itemsToSort.filter { it.build == item!!.build }
            res.addAll(found)
            itemsToSort.removeAll(found)
            Logger.debug(strings[9] + item!!.applicationType + " " + item.build + strings[5])
        }
        res.addAll(itemsToSort)

        return res
    }

    val items: List<RemoteFeedItem?>
        get() = myItems

    /**
     * Returns the disk item matching the newest known build. With no match it falls back to the
     * first disk item and records an Install, which replaces the history; an empty list makes
     * first() throw.
     */
    open fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        if (myItems.isNotEmpty()) {
            for (item in myItems) {
                for (installsItem  in feedItemsFromDisk) {
                    if(installsItem.build == item!!.build) return installsItem
                }
            }
            Logger.debug(strings[19])
        }
        val item = feedItemsFromDisk.first()
        addHistoryEntry(item, HistoryAction.Install)
        return item
    }

    companion object {
        private fun loadHistory(path: File): InstallationHistory {
            return try {
                jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
            } catch (e: Throwable) {
                // Any read or parse failure, such as a missing file or bad JSON, is replaced by an
                // empty history that is written back at once.
                InstallationHistory().also { saveHistory(path, it) }
            }
        }

        private fun saveHistory(path: File, history: InstallationHistory) {
            // The whole file is overwritten on every save.
            path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
        }

        fun fromFile(path: File): LocalApplicationsHistory {
            return LocalApplicationsHistory(path, loadHistory(path))
        }

        private val strings: Array<String>

        // decodes the class's string table from length-prefixed chunks
        init {
            // Fills a 20-slot table from chunks whose length is read from the char code just
            // before each chunk, switching the key between passes.
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 30
            var pos = -1
            outer@ while (true) {
                var key = 69
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, prepareChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = '-'.code
                        pos = -1
                    }
                    key = 14
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
            // The unchecked cast assumes every slot was filled.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Only a single-char chunk gets an extra XOR step here; longer chunks pass through
         * unchanged.
         */
        private fun prepareChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x23).toChar()
            }
            return cs
        }

        private fun decodeString(key: Int, cs: CharArray): String {
            // Each char is XORed with the key combined with one of seven masks chosen by index mod
            // 7, and the result is interned.
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 42
                    1 -> 107
                    2 -> 10
                    3 -> 45
                    4 -> 34
                    5 -> 80
                    else -> 35
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
