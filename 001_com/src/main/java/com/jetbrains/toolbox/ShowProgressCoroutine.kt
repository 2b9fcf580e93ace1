/*
 * Runs the item check inside an indeterminate progress task from the feed client, titled by slot 3
 * of a string table. That table is built once at class load with a segment-and-XOR-mask scheme.
 * Inside the task the code holds the update checker's shared lock, clears the pending task, and
 * then blocks on checkItems with the running task as its progress target.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

internal class ShowProgressCoroutine(private val updateChecker: UpdateChecker) : suspend (CoroutineScope) -> Unit {
    companion object {
        private lateinit var strings: Array<String>

        init {
            val result = Array(4) { "" }
            // Two blocks, each with its own key, fill consecutive slots; the second starts at the
            // count returned by the first.
            val count = unpack("", 20, 98, result, 0)
            unpack("", 47, 93, result, count)
            strings = result
        }

        // A block holds length-prefixed segments; the length of the first one is passed in.
        private fun unpack(data: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                result[index++] = decode(key, prepare(data.substring(position, position + length)))
                position += length
                // Unpacking stops once position reaches or passes the end of the block.
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            // One-char segments receive an additional XOR with 0x6d before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            chars.forEachIndexed { index, char: Char ->
                val i = when (index % 7) {
                    0 -> 5
                    1 -> 28
                    2 -> 5
                    3 -> 29
                    4 -> 33
                    5 -> 87
                    else -> 109
                }
                chars[index] = (char.code xor (key xor i)).toChar()
            }
            return String(chars).intern()
        }
    }

    override suspend fun invoke(scope: CoroutineScope) {
        updateChecker.getFeedClient().runTask(i18n.tr(strings[3]), TaskStatus.INDETERMINATE) {
            val updateMethod = updateChecker.getNotifier().getModel()
            val lock: Lock = updateChecker.getLock()
            // The lock is taken before setPendingTask(null), so the clear and the check run as one
            // step for any other code using this same lock.
            lock.lock()
            try {
                updateChecker.setPendingTask(null)
                // runBlocking keeps the thread, and with it the lock, until checkItems returns.
                // this@runTask passes the runTask block's receiver as the task to report progress
                // on.
                runBlocking { updateChecker.checkItems(updateMethod, this@runTask) }
            } finally {
                // Unlocking in finally frees the lock even when checkItems throws.
                lock.unlock()
            }
        }
    }
}
