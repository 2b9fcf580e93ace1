/*
 * Keeps Int-keyed callbacks behind a read-write lock and delivers each published value to them.
 * notifyListeners walks the map while holding the read lock, so anything holding the write lock is
 * excluded during delivery. The flow property hands this registry to CallbackRegistry, which
 * reaches the listeners, depth and lock fields directly.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import org.tinylog.a.W7

class ListenerRegistry<T : Any> {

    // accessed by CallbackRegistry
    internal val listeners = mutableMapOf<Int, (T) -> Unit>()
    internal var depth = 0
    internal val lock = ReentrantReadWriteLock()
    val flow: EventSource<T> = CallbackRegistry<T>(this)

    /**
     * A listener that throws is logged and skipped, so the rest still run; the loop stops after
     * the first listener when Guard.cachedInts is null.
     */
    fun notifyListeners(o: T) {
        val guard = Guard.cachedInts
        lock.readLock().withLock {
            for (listener in listeners.values) {
                try {
                    listener(o)
                } catch (th: Throwable) {
                    W7.d(th, strings[1] + th.message)
                }
                if (guard == null) break
            }
        }
    }

    companion object {
        private fun decodeChars(s: String): CharArray = s.toCharArray().apply {
            if (size < 2) this[0] = (this[0].code xor 0x5d).toChar()
        }

        /**
         * XORs each char with key combined with a mask picked by index modulo 7, then interns the
         * result.
         */
        private fun decodeString(key: Int, array: CharArray): String {
            for (index in array.indices) {
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 112
                    2 -> 36
                    3 -> 111
                    4 -> 46
                    5 -> 93
                    else -> 93
                }
                array[index] = (array[index].code xor (key xor mask)).toChar()
            }
            return String(array).intern()
        }

        private val strings = buildStrings()

        /**
         * Splits packed into chunks in order; the length of each chunk after the first is the char
         * code that follows the previous chunk.
         */
        private fun buildStrings(): Array<String> {
            val strings = arrayOfNulls<String>(2)
            var i = 0
            val packed = ""
            var delimiter = -1
            var limit = 5
            while (true) {
                delimiter++
                strings[i++] = decodeString(53, decodeChars(packed.substring(delimiter, delimiter + limit)))
                delimiter += limit
                if (delimiter >= packed.length) {
                    break
                }
                limit = packed[delimiter].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
