/*
 * Keeps suspending handlers keyed by integer id and runs them for each dispatched event. The
 * SignalHost exposed as subscriptions adds handlers under nextId and removes them by id. dispatch
 * walks whatever handlers are registered at that moment. The companion unmasks the log text once,
 * using the same chunk-and-XOR scheme as the serializer's table.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

class ScopeHelper<T> {
    /**
     * This is the next id to hand out; only SignalHost.subscribe advances it, so an id is not
     * reused after unsubscribe.
     */
    internal var nextId = 0
    internal val handlers = ConcurrentHashMap<Int, suspend (T) -> Unit>()

    suspend fun dispatch(event: T) {
        // Handlers run one after another in the caller's coroutine, and iterating the concurrent
        // map tolerates subscribe or unsubscribe during dispatch. If one handler throws, the error
        // is logged with messages[1] as a prefix and the remaining handlers still run.
        for (handler in handlers.values) {
            try {
                handler(event)
            } catch (ex: Throwable) {
                Logger.error(ex, messages[1] + ex.message)
            }
        }
    }

    val subscriptions: Subscribable<T> = SignalHost(this)

    companion object {
        // Two slots are decoded with key 97; the first chunk is 47 chars, and each later length is
        // read from the char after the previous chunk.
        private val messages: Array<String> = run {
            val tmp = arrayOfNulls<String>(2)
            var idx = 0
            val raw = ""
            val len = raw.length
            var sIdx = -1
            var size = 47
            while (true) {
                sIdx++
                val buf = raw.substring(sIdx, sIdx + size)
                tmp[idx] = xorDecode(97, toXorChars(buf))
                sIdx += size
                idx++
                if (sIdx >= len) break
                size = raw[sIdx].code
            }
            Array<String>(tmp.size) { tmp[it]!! }
        }
        private fun toXorChars(enc: String): CharArray {
            val raw = enc.toCharArray()
            if (raw.size < 2) raw[0] = (raw[0].code xor 0x33).toChar()
            return raw
        }

        private fun xorDecode(start: Int, chars: CharArray): String {
            val len = chars.size
            for (i in 0 until len) {
                val mask = when (i % 7) {
                    0 -> 106
                    1 -> 82
                    2 -> 78
                    3 -> 1
                    4 -> 87
                    5 -> 54
                    else -> 51
                }
                chars[i] = (chars[i].code xor (start xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
