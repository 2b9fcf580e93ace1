/*
 * Refreshes the item list that LocalItemManager keeps for one source. Under the manager's mutex,
 * refresh collects the source's items, then skips, replaces or extends the list in itemsRef
 * according to mode, and dispatches mode to remoteFeed. Log messages come from a string table that
 * the companion object XOR-decodes once, when the class is first used.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

internal class ProjectSourceRefresher(private val localItemManager: LocalItemManager, private val source: String, private val mode: Event,) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Each blob holds length-prefixed entries; the length of its first entry is given separately
        private fun decodeStrings(): Array<String> {
            // The entries of all blobs fill this array in order, and each Triple holds a blob, the
            // length of its first entry and the key passed to decode.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            val blobs = listOf(Triple("", 10, 8), Triple("", 18, 61))
            for ((blob, firstLength, key) in blobs) {
                var entryLength = firstLength
                var index = 0
                while (true) {
                    decoded[count++] = decode(key, blob.substring(index, index + entryLength))
                    index += entryLength
                    if (index >= blob.length) {
                        break
                    }
                    // After each entry, the code of the next char gives the following entry's
                    // length, and index then steps past that prefix char.
                    entryLength = blob[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decode(key: Int, entry: String): String {
            val chars = entry.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            for (position in chars.indices) {
                // The mask repeats every 7 positions and is XORed with the key before it is
                // applied to each char.
                val mask = when (position % 7) {
                    0 -> 18
                    1 -> 101
                    2 -> 38
                    3 -> 15
                    4 -> 96
                    5 -> 114
                    else -> 92
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend fun refresh() {
        localItemManager.mutex.withLock {
            // If collection fails, the error is logged and refresh ends without changing itemsRef
            // or dispatching anything.
            val fetchedItems: List<LocalItemInfo> = try {
                localItemManager.collectItemsFor(source)
            } catch (e: Throwable) {
                Logger.error(e, strings[4])
                return@withLock
            }
            val itemsReference = localItemManager.itemsRef
            val previousItems = itemsReference.get()
            // An unchanged list ends the refresh early, except for FILE_CHANGED, which always goes
            // on because its fetched items are appended to the previous ones: previous [a, b] and
            // fetched [c] give [a, b, c].
            if (mode != Event.FILE_CHANGED && previousItems == fetchedItems) {
                Logger.info(strings[2])
                return@withLock
            }
            val items = when (mode) {
                Event.FILE_CHANGED -> previousItems + fetchedItems
                else -> fetchedItems
            }
            // The new list is stored before mode is dispatched, and both happen while the mutex is
            // still held.
            itemsReference.set(items)
            runBlocking {
                localItemManager.remoteFeed.dispatch(mode)
            }
            Logger.info(strings[2])
        }
    }
}
