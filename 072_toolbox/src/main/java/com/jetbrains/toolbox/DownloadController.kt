/*
 * Wraps a DownloadRecord that is shared with a TaskTracker and exposes it as a controllable task.
 * Reads go straight to the record. Each mutator writes record fields and then calls
 * scheduler.publishState(), so the tracker sees the change. Start and stop events go through two
 * ListenerRegistry instances, which are fired by start() and unregister() and exposed as read-only
 * views.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class DownloadController(private val state: DownloadRecord, private val scheduler: TaskTracker) {
    /**
     * Fired with Cleaner.fire at the end of start(), while stopHooks is fired by unregister();
     * subscribers reach them only through startListeners and stopListeners.
     */
    private val startHooks = ListenerRegistry<Unit>()
    private val stopHooks = ListenerRegistry<Unit>()

    var title: String
        get() = state.id
        set(title) {
            state.url = title
            scheduler.publishState()
        }

    /**
     * Keeps only the digit characters of the record id, e.g. "ab12c3" gives "123"; an id with no
     * digits gives an empty string.
     */
    val numericId: String
        get() = state.id.filter { it.isDigit() }

    val subtitle: String
        get() = state.path

    val isPaused: Boolean
        get() = state.isResumable

    val isCancelled: Boolean
        get() = state.cancelled.get()

    fun start() {
        state.path = STRINGS[2]
        state.cancelled.set(true)
        Cleaner.fire(startHooks)
    }

    fun reset() {
        state.status = Priority.HIDDEN
        state.bytesDone.set(0)
        state.totalBytes = 0L
        scheduler.publishState()
    }

    /**
     * Starts a new phase: the progress counter goes back to 0, maxValue becomes the total, and
     * message, priority and drop flag are stored before a single publish.
     */
    fun update(priority: Priority, maxValue: Long, message: String, canDrop: Boolean = true) {
        W9.i.b(STRINGS[4] + message)
        state.status = priority
        state.bytesDone.set(0)
        state.totalBytes = maxValue
        state.path = message
        state.isResumable = canDrop
        scheduler.publishState()
    }

    fun setMessage(message: String, canDrop: Boolean = true) {
        W9.i.b(STRINGS[3] + message)
        state.path = message
        state.isResumable = canDrop
        scheduler.publishState()
    }

    fun setProgress(totalBytes: Int) {
        setProgress(totalBytes.toLong())
    }

    fun setProgress(totalBytes: Long) {
        // Non-positive totals are ignored without publishing, so the previous total stays.
        if (totalBytes > 0) {
            state.totalBytes = totalBytes
            scheduler.publishState()
        }
    }

    fun addProgress(inc: Long) {
        if (inc <= 0) return
        // Clamps the counter to the total: with totalBytes 100 and bytesDone 90, adding 20 gives
        // 110, which is set back to 100.
        if (state.bytesDone.addAndGet(inc) > state.totalBytes) {
            state.bytesDone.set(state.totalBytes)
        }
        scheduler.publishState()
    }

    val startListeners: Observable<Unit>
        get() = startHooks.getView()

    val stopListeners: Observable<Unit>
        get() = stopHooks.getView()

    fun unregister() {
        // The record leaves the tracker before stop subscribers are notified.
        scheduler.remove(state)
        Cleaner.fire(stopHooks)
    }

    companion object {
        // Strings are stored encoded and decoded once when the class is loaded
        private val STRINGS: Array<String> = run {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            // Within each data string, the first chunk's length comes from the triple, and every
            // later chunk is preceded by one char whose code is its length.
            for ((data, key, firstLength) in listOf(Triple("", 43, 5), Triple("", 47, 5))) {
                var start = 0
                var length = firstLength
                while (true) {
                    decoded[count++] = decode(key, toChars(data.substring(start, start + length)))
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each char is XORed with key XOR a mask that repeats every seven positions, and
                // the result is interned.
                val mask = when (index % 7) {
                    0 -> 34
                    1 -> 17
                    2 -> 57
                    3 -> 124
                    4 -> 34
                    5 -> 3
                    else -> 30
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
