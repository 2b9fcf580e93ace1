/*
 * Broadcasts each dispatched value to every listener callback in the map's insertion order, under
 * a read lock. Any exception a listener throws is logged and swallowed, so later listeners still
 * run. Callers get a read-only view through flow, which wraps this instance. The companion decodes
 * its message strings once at class load into a shared array that supplies the log text.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

import org.tinylog.a.W7

class Signal<T : Any> {
    private val listeners = LinkedHashMap<Int, (T) -> Unit>()
    private var listenerCount: Int = 0
    val flow: ReadableSignal<T> = LockedCache(this)
    private val lock: ReentrantReadWriteLock = ReentrantReadWriteLock()

    fun dispatch(o: T) {
        // A read lock lets several dispatches iterate the listener map at the same time.
        lock.readLock().withLock {
            listeners.values.forEach {
                try {
                    it(o)
                } catch (error: Throwable) {
                    // Catching Throwable keeps one failing listener from stopping the rest of the
                    // loop.
                    W7.i.d(error, strings[0] + error.message)
                }
            }
        }
    }

    companion object {
        private var strings: Array<String> = arrayOf()

        // strings are kept encoded and decoded once when the class is loaded
        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\u0017'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decode(116, mask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                // Each chunk's length comes from the character just before it; only the first
                // length is fixed.
                chunkLength = encoded[offset].code
            }
            strings = decoded as Array<String>
        }

        /**
         * Only a one-character chunk gets the extra XOR with 0xe; longer chunks are returned
         * unchanged.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 120
                    1 -> 27
                    2 -> 40
                    3 -> 99
                    4 -> 84
                    5 -> 52
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
