/*
 * Reloads the items stored under one key in an ItemRepository2, publishes them to the repository's
 * entriesRef, and then calls notifier.notify with the change type. The whole
 * read-compare-set-notify sequence runs under the lock from ItemRepository2.getLock. The finally
 * block releases that lock on every path, including the early return when loading fails, so other
 * updates taking the same lock cannot interleave between the read and the set.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ListUpdateTask<T>(private val repository: ItemRepository2<T>, private val key: String, private val changeType: EventType) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke(): Unit {
        this.updateList()
    }

    public fun updateList() {
        val stateLock = ItemRepository2.getLock(this.repository)
        stateLock.lock()
        try {
            // A failed load hands the error and strings[0] to W7.i.d, then returns without
            // touching entriesRef or notifying.
            val newItems: List<T> = try {
                ItemRepository2.loadItemsFor(this.repository, this.key)
            } catch (e: Throwable) {
                W7.i.d(e, strings[0])
                return
            }
            // FILE_CHANGED always updates. Other change types update only when the loaded list
            // differs from the current one. For example, with current [a, b] and loaded [a, b],
            // another type leads to no set and no notification, while FILE_CHANGED gives [a, b, a,
            // b] with the duplicates kept.
            if (this.changeType == EventType.FILE_CHANGED || this.repository.entriesRef.get() != newItems) {
                val repositoryReference = this.repository.entriesRef
                // a changed file appends its items, any other change replaces the list
                val updatedList = if (changeType == EventType.FILE_CHANGED) {
                    repository.entriesRef.get() + newItems;
                } else {
                    newItems;
                };
                repositoryReference.set(updatedList)
                repository.notifier.notify(changeType)
            } else {
                W7.i.b(strings[2])
            }
        } finally {
            stateLock.unlock()
        }
    }

    companion object {
        private val strings: Array<String> = Array(3) { "" }

        // Decodes the packed string table chunk by chunk
        init {
            val packed = ""
            val length = packed.length
            // The first chunk length is the code of a space, 32.
            var chunkLength = ' '.code
            var count = 0
            var index = -1
            while (true) {
                index++
                strings[count++] = decode(114, unmask(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 108
                    1 -> 13
                    2 -> 107
                    3 -> 118
                    4 -> 60
                    5 -> 33
                    else -> 96
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
