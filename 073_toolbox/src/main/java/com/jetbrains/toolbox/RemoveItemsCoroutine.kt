/*
 * Removes the repository items that UpdateManager.shouldRemove selects by id, and reports progress
 * through tasks from the manager's storage. UpdateManagerCoroutine starts it and supplies the
 * updateManager. Matching items are gathered first, then their count is logged, then a parent task
 * tracks one child task per removal. A failed removal is logged and the loop moves on to the next
 * item. When Environment.token() returns null, at most one item is gathered and removed.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX

internal class RemoveItemsCoroutine(private val parent: UpdateManagerCoroutine) {

    suspend fun run() {
        val token = Environment.token()
        val updateManager = parent.updateManager
        val itemsToRemove = buildList {
            for (item in UpdateManager.repositoryOf(updateManager).getItems()) {
                if (!UpdateManager.shouldRemove(item.info().id())) {
                    continue
                }
                add(item)
                if (token == null) {
                    break
                }
            }
        }
        VX.j.b(STRINGS[1] + itemsToRemove.size)
        if (itemsToRemove.isNotEmpty()) {
            // The parent task's total is set to the item count before any removal. It then
            // advances by one after each item, so it reaches the total once the last child
            // finishes.
            val task = UpdateManager.storageOf(updateManager).startTask(STRINGS[4], ProgressMode.NORMAL)
            task.advanceByCount(itemsToRemove.size)
            for (item in itemsToRemove) {
                val childTask = UpdateManager.storageOf(updateManager).startTask(item.info().displayName(), ProgressMode.HIDDEN)
                // Catching Throwable stops one failed removal from ending the loop. The child task
                // is still awaited below.
                try {
                    UpdateManager.repositoryOf(updateManager).removeItem(item, childTask)
                } catch (th: Throwable) {
                    VX.j.b(th, STRINGS[0] + item.describe())
                }
                // Waiting here makes removals run one at a time, with each child finishing before
                // the parent advances.
                childTask.awaitFinish()
                task.advanceBy(1L)
                if (token == null) {
                    break
                }
            }
            task.awaitFinish()
        }
    }

    private companion object {
        // Packed string table, unpacked once when the class loads.
        private val STRINGS: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val table = Array(5) { "" }
            // The first segment returns the next free slot, and the second segment continues from
            // there. The first lengths are 28 and 47, and the keys are 93 and 73.
            val next = unpackSegment(table, 0, "", '\u001c', 93)
            unpackSegment(table, next, "", '/', 73)
            return table
        }

        // Each chunk is preceded by a char holding its length; the first length is passed in.
        private fun unpackSegment(table: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var next = start
            var length = firstLength.code
            var pos = -1
            while (true) {
                pos++
                table[next++] = decode(key, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                length = packed[pos].code
            }
            return next
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-char chunk has its char xored with 0x5c before decode. Longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 122
                    2 -> 115
                    3 -> 27
                    4 -> 125
                    5 -> 30
                    else -> 92
                }
                // With key 93, index 3 takes mask 27, so its char is xored with 70.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
