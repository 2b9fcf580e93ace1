/*
 * Wraps a DownloadEntry so callers can read its id, path and flags and change its status,
 * progress, counter and label. Methods that change the entry end with scheduler.schedule() so
 * Settings picks up the change. start and stop instead signal their own queues through
 * ResetTrigger, and listeners get read-only views of those queues from getStartQueue and
 * getStopQueue. Display strings come from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class DownloadTask(private val taskState: DownloadEntry, private val scheduler: Settings) {
    private val startQueue = Queue<Unit>()

    private val stopQueue = Queue<Unit>()

    val name: String
        get() = taskState.getId()

    /**
     * Keeps only the digit characters of the entry id, in order. For example, id "build-12a3"
     * gives "123", and an id without digits gives an empty string.
     */
    fun getDigits(): String {
        val sb = StringBuilder()
        val xs = taskState.getId()
        for (y in xs) if (Character.isDigit(y)) sb.append(y)
        return sb.toString()
    }

    val description: String
        get() = taskState.getPath()

    val isEnabled: Boolean
        get() = taskState.isEnabled

    /**
     * Reports the entry's cancelled flag, which start() sets to true.
     */
    val isBusy: Boolean
        get() = taskState.getCancelled().get()

    /**
     * The path and the flag are written before the queue is triggered, so a listener reacting to
     * the start signal already sees the updated entry.
     */
    fun start() {
        taskState.setPath(strings[6])
        taskState.getCancelled().set(true)
        ResetTrigger.trigger(startQueue)
    }

    /**
     * Zeroes both the counter and the progress along with hiding, so a later display starts from
     * empty.
     */
    fun hide() {
        taskState.setStatus(ItemVisibility.HIDDEN)
        taskState.getCounter().set(0L)
        taskState.setProgress(0L)
        scheduler.schedule()
    }

    /**
     * Replaces status, progress, path and enabled flag in one step and resets the counter to 0.
     * Because enabled defaults to true, leaving it out re-enables a disabled entry.
     */
    fun updateState(status: ItemVisibility, progress: Long, message: String, enabled: Boolean = true) {
        W7.i.b(strings[5] + message)
        taskState.setStatus(status)
        taskState.getCounter().set(0L)
        taskState.setProgress(progress)
        taskState.setPath(message)
        taskState.setEnabled(enabled)
        scheduler.schedule()
    }

    fun setTarget(path: String, enabled: Boolean = true) {
        W7.i.b(strings[9] + path)
        taskState.setPath(path)
        taskState.setEnabled(enabled)
        scheduler.schedule()
    }

    fun addBytes(i: Int) {
        addBytes(i.toLong())
    }

    /**
     * Stores a positive value as the progress instead of adding it. Zero or negative values change
     * nothing and skip scheduling.
     */
    fun addBytes(l: Long) =
        if (l > 0L) {
            taskState.setProgress(l)
            scheduler.schedule()
        } else Unit

    /**
     * Adds l to the counter but never lets it go above progress. With counter 90 and progress 100,
     * adding 20 gives 110, which is clamped to 100. Non-positive values are ignored.
     */
    fun addBytesCapped(l: Long) =
        if (l > 0L) {
            if (taskState.getCounter().addAndGet(l) > taskState.getProgress()) {
                taskState.getCounter().set(taskState.getProgress())
            }
            scheduler.schedule()
        } else Unit

    fun setMessage(message: String) {
        taskState.setLabel(message)
        scheduler.schedule()
    }

    fun getStartQueue(): ReadOnlyQueue<Unit> {
        return startQueue.getFlow()
    }

    fun getStopQueue(): ReadOnlyQueue<Unit> {
        return stopQueue.getFlow()
    }

    /**
     * Unregisters the entry from the scheduler before stop listeners are signalled.
     */
    fun stop() {
        scheduler.unregister(taskState)
        ResetTrigger.trigger(stopQueue)
    }

    companion object {
        /**
         * Decoded once when the companion is initialized; members read it at fixed positions 5, 6
         * and 9.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two packed segments, each decoded with its own key.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(10)
            val count = unpack("", 7, 33, table, 0)
            unpack("", 47, 117, table, count)
            return table as Array<String>
        }

        /**
         * Reads chunks one after another: the first length is given, and after each chunk the code
         * of the next character is the length of the following chunk. Returns the next free slot
         * so a second call can keep filling the same table.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(key, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
            }
        }

        /**
         * A one-character chunk gets an extra XOR with 0x68 before the shared decode step.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask chosen by index % 7, so index 8 uses the
         * mask for position 1 (77). The results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 122
                    1 -> 77
                    2 -> 64
                    3 -> 96
                    4 -> 114
                    5 -> 98
                    else -> 104
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
