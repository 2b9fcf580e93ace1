/*
 * Keeps listeners in insertion order and delivers each dispatched value to them while holding the
 * read side of a ReentrantReadWriteLock. A listener that throws is logged with a message from the
 * decoded string table instead of propagating. The flow property wraps this bus in a
 * LockedCacheStore.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import org.tinylog.Za.ZVk

class EventBus<T : Any> {
    /**
     * LinkedHashMap keeps registration order, so listeners are called in the order they were
     * added.
     */
    private val listeners: MutableMap<Int, (T) -> Unit> = LinkedHashMap()
    private var count = 0
    private val lock = ReentrantReadWriteLock()
    /**
     * Declared after listeners and lock, so both are already set when LockedCacheStore receives
     * this.
     */
    val flow: ObservableSource<T> = LockedCacheStore(this)

    fun dispatch(tag: T) {
        val debug = InstalledTool.isDebug
        val readLock = lock.readLock()
        readLock.lock()
        try {
            for (listener in listeners.values) {
                // Built before the call so that the log line names the listener that failed.
                val message = strings[0] + listener + strings[2]
                try {
                    listener(tag)
                } catch (e: Throwable) {
                    ZVk.Zd.Zc(e, message + e.message)
                }
                if (!debug) {
                    break
                }
            }
        } finally {
            // Runs in finally, so the read lock is released even if building the message throws.
            readLock.unlock()
        }
    }

    companion object {
        private val strings: Array<String> = initStrings()

        // Decodes the packed string table: chunks are length-prefixed and XOR-decoded.
        private fun initStrings(): Array<String> {
            // Same chunk scheme as the other table, with a single source, key 43 and a first chunk
            // length of 15.
            val table = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = "".length
            var chunkLength = 15
            var pos = -1
            while (true) {
                pos++
                table[index++] = xorDecode(43, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = packed[pos].code
            }
            return table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x19.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x19).toChar()
            }
            return cs
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // The position key repeats every 7 characters; for example, position 2 uses 67,
                // and with key 43 the character is XORed with 43 xor 67 = 104.
                val key = when (i2 % 7) {
                    0 -> 50
                    1 -> 57
                    2 -> 67
                    3 -> 49
                    4 -> 67
                    5 -> 57
                    else -> 25
                }
                cs[i2] = (cs[i2].code xor (i xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
