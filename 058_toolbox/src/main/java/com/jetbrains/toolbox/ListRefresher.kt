/*
 * Refreshes the feed id list that a FileListStore keeps for one path, holding the store's lock
 * throughout. The ids are read fresh from the store. For a FILE_CHANGED change they are appended
 * to the current list; for other types they replace it only when they differ. In both update cases
 * the store's change notifier is told the change type. The cached int array is fetched before the
 * lock is taken.
 */
package com.jetbrains.toolbox

import kotlin.concurrent.withLock
import org.tinylog.a.W7

/**
 * Class to refresh (or update) the feed entries in FileListStore
 */
internal class ListRefresher(private val store: FileListStore, private val path: String, private val changeType: ChangeType) :
    () -> Unit {
    override fun invoke() = refresh()

    fun refresh() {
        val flags = IntArrayCache.cachedInts()

        store.lock.withLock {
            // If reading the ids throws, the throwable and the second decoded string go to W7.i.d
            // and refresh returns. withLock still releases the lock on that early return.
            val feedIds: List<String?> = try {
                store.getFeedIds(path)
            } catch (t: Throwable) {
                W7.i.d(t, strings[1])
                return
            }

            // FILE_CHANGED always updates, even with an identical list, so a current [a] plus a
            // read [a] gives [a, a]. Other change types skip the update when the lists are equal.
            if (changeType == ChangeType.FILE_CHANGED || store.feedIdsRef().get() != feedIds) {
                var effectiveFeedIds = feedIds
                store.feedIdsRef().set(
                    if (changeType == ChangeType.FILE_CHANGED) store.feedIdsRef()
                        .get() + effectiveFeedIds else effectiveFeedIds
                )
                store.changeNotifier().notifyChanged(changeType)
                // After an update, W7.i.b runs only when no cached array was returned. In the
                // unchanged branch below it always runs.
                if (flags == null) {
                    W7.i.b(strings[2])
                }
            } else {
                W7.i.b(strings[2])
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings("", 18, 122, 3)

        /** Decodes the length-prefixed chunks of [encoded]; the first chunk is [firstLength] chars long. */
        private fun decodeStrings(encoded: String, firstLength: Int, key: Int, count: Int): Array<String> {
            val result = arrayOfNulls<String>(count)
            var slot = 0
            var chunkLength = firstLength
            var index = 0
            while (true) {
                result[slot++] = decrypt(key, prepareChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) break
                chunkLength = encoded[index].code
                index++
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 46
                    2 -> 61
                    3 -> 33
                    4 -> 98
                    5 -> 11
                    else -> 123
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
