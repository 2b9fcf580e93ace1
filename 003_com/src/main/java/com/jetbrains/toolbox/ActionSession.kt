/*
 * Tracks the progress of one item by writing into a shared ItemState and then calling
 * notifier.notifyChanged, so observers re-read the state after each change. The read-only
 * properties read straight through to that state and are never cached. start marks the item
 * running and emits on the main queue, and remove unregisters the state from the notifier and then
 * emits on the secondary queue. Both queues are exposed only as Flow views. Its text fragments
 * come from a string table built once in the companion.
 */
package com.jetbrains.toolbox

import kotlin.si
import org.tinylog.a.W7

class ActionSession(private val state: ItemState, private val notifier: RequestOptions) {

    val itemId: String
        get() = state.itemId

    /**
     * Keeps only digit characters of itemId and recomputes them on each read, e.g. "ab12c3" gives
     * "123".
     */
    val digits: String
        get() = state.itemId.filter(Char::isDigit)

    val title: String
        get() = state.title

    val isReady: Boolean
        get() = state.ready

    val isRunning: Boolean
        get() = state.running.get()

    /**
     * Emitted on by start and exposed through getMainQueue, while secondaryQueue is emitted on by
     * remove and exposed through getSecondaryQueue.
     */
    private val mainQueue = ChangeNotifier<si>()

    private val secondaryQueue = ChangeNotifier<si>()

    /**
     * Unlike the other mutators, start does not call notifier.notifyChanged, and it signals only
     * through mainQueue.
     */
    fun start() {
        state.title = stringTable[9]
        state.running.set(true)
        mainQueue.invoke()
    }

    /**
     * Hides progress and zeroes both counters. Title, ready and path are left as they were.
     */
    fun reset() {
        state.state = ProgressType.HIDDEN
        state.downloadedBytes.set(0)
        state.totalBytes = 0
        notifier.notifyChanged()
    }

    /**
     * Replaces type, total, title and ready together and restarts downloaded bytes at 0, so
     * observers get a single notification for the whole change.
     */
    fun updateState(type: ProgressType, total: Long, title: String, ready: Boolean = true) {
        W7.i.b(stringTable[1] + title)
        with(state) {
            this.state = type
            this.downloadedBytes.set(0)
            this.totalBytes = total
            this.title = title
            this.ready = ready
        }
        notifier.notifyChanged()
    }

    fun setTitle(title: String, readyToUpdateHeader: Boolean = true) {
        W7.i.b(stringTable[0] + title)
        with(state) {
            this.title = title
            this.ready = readyToUpdateHeader
        }
        notifier.notifyChanged()
    }

    fun setTotal(total: Int) = setTotal(total.toLong())

    /**
     * A zero or negative total is ignored and sends no notification.
     */
    fun setTotal(total: Long) {
        if (total > 0) {
            state.totalBytes = total
            notifier.notifyChanged()
        }
    }

    /**
     * Non-positive progress is ignored. The running count is capped at the total, e.g. total 100,
     * downloaded 90, add 25: addAndGet gives 115, which is over 100, so it is set back to 100.
     * After reset the total is 0, so any progress is capped to 0.
     */
    fun addProgress(progress: Long) {
        if (progress > 0) {
            if (state.downloadedBytes.addAndGet(progress) > state.totalBytes) {
                state.downloadedBytes.set(state.totalBytes)
            }
            notifier.notifyChanged()
        }
    }

    fun setPath(path: String) {
        state.path = path
        notifier.notifyChanged()
    }

    fun getMainQueue(): Flow<si> = mainQueue.view

    fun getSecondaryQueue(): Flow<si> = secondaryQueue.view

    fun remove() {
        notifier.remove(state)
        secondaryQueue.invoke()
    }

    companion object {
        /**
         * Built when the companion first initializes, and indexed by start, updateState and
         * setTitle.
         */
        private val stringTable: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val strings = ArrayList<String>(10)
            unpack("", 10, 69, strings)
            unpack("", 5, 113, strings)
            return strings.toTypedArray()
        }

        // Splits a packed blob into length-prefixed segments and decodes each of them
        private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // The first segment's length is given by the caller, and each later segment is
            // preceded by one char whose code is its length. For example, "abc" + char(2) + "de"
            // with firstLength 3 yields "abc", then "de".
            var length = firstLength
            var index = 0
            while (true) {
                into.add(decode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        /**
         * Only segments shorter than two chars get this extra xor before decode.
         */
        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a mask picked by position modulo 7, so position 7 reuses
         * position 0's mask. Results are interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 80
                    1 -> 15
                    2 -> 74
                    3 -> 107
                    4 -> 110
                    5 -> 56
                    else -> 94
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
