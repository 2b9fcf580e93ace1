/*
 * Starts a transfer under the task launcher's lock. Clearing the launcher's timer task and
 * starting the given bundle and TransferTask both happen while the lock is held, so other holders
 * of the same lock see neither step half done. The finally block releases the lock even if
 * startTask throws. The companion's string table is decoded once, separately from runLocked.
 */
package com.jetbrains.toolbox

internal class LockedUpdate(private val taskLauncher: TaskLauncher) : (EntryBundle, TransferTask) -> Unit {
    /**
     * The second parameter is named runnable but is a TransferTask; invoke only delegates to
     * runLocked.
     */
    override fun invoke(entryBundle: EntryBundle, runnable: TransferTask) = runLocked(entryBundle, runnable)

    fun runLocked(entryBundle: EntryBundle, runnable: TransferTask) {
        taskLauncher.getLock.let { lock ->
            lock.lock()
            try {
                // The timer task is reset to null before the new task starts, inside the same
                // critical section, so no other lock holder can run between the two steps.
                taskLauncher.setTimerTask(null)
                taskLauncher.startTask(entryBundle, runnable)
            } finally {
                lock.unlock()
            }
        }
    }
    companion object {
        // Encrypted string table, decoded from one length-prefixed block
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val values = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = source.length
            // The first segment is 5 chars; each later length is the char code stored right after
            // the previous segment.
            var segment = 5
            var pos = -1
            while (true) {
                pos++
                values[index++] = decodeString(101, toXorChars(source.substring(pos, pos + segment)))
                pos += segment
                if (pos >= length) break
                segment = source[pos].code
            }
            values as Array<String>
        }
        /**
         * Each char is XORed with 101 xor a mask chosen by index % 7, working in place on the
         * array.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 89
                    1 -> 34
                    2 -> 22
                    3 -> 77
                    4 -> 68
                    5 -> 114
                    else -> 5
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) c[0] = (c[0].code xor 5).toChar()
            return c
        }
    }
}
