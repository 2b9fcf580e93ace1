/*
 * Keeps suspending callbacks keyed by integer id and runs each registered one for every dispatched
 * value. Callers register through emitter.track and unregister by closing the returned handle. A
 * failing callback is logged and the others still run.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class HandlerRegistry<T> {
    private val handlers = ConcurrentHashMap<Int, suspend (T) -> Unit>()
    /**
     * Next id to hand out. Each track call takes the current value and then increments it, so ids
     * are not reused after a removal.
     */
    private var count = 0

    val emitter = object : StateFlow<T> {
        override fun track(value: suspend (T) -> Unit): AutoCloseable {
            val id = count++
            handlers[id] = value
            // Closing the handle removes only this registration's entry, so closing it twice does
            // nothing more.
            return AutoCloseable { handlers.remove(id) }
        }
    }

    suspend fun dispatch(value: T) {
        handlers.values.forEach {
            // Each callback runs in isolation: any Throwable, including cancellation, is logged
            // and the loop moves on to the next one.
            try {
                it(value)
            } catch (e: Throwable) {
                Logger.error(e, "${MESSAGES[0]}${e.message}")
            }
        }
    }

    private companion object {
        private val KEYS = intArrayOf(38, 12, 2, 93, 1, 84, 95)

        // Log text is kept encoded and unpacked once when the class loads
        private val MESSAGES: Array<String> = unpack("", '\u0017'.code, 2)

        private fun unpack(packed: String, firstLength: Int, count: Int): Array<String> {
            val result = ArrayList<String>(count)
            var length = firstLength
            var offset = -1
            // The first segment starts at offset 0 and is firstLength chars long. The char right
            // after each segment gives the next segment's length. For example, lengths 3 then 2
            // read offsets 0..2, take the length from offset 3, then read offsets 4..5.
            while (true) {
                offset++
                result.add(decode(50, mask(packed.substring(offset, offset + length))))
                offset += length
                if (offset >= packed.length) break
                length = packed[offset].code
            }
            return result.toTypedArray()
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key repeats every seven positions.
                chars[index] = (chars[index].code xor (seed xor KEYS[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
