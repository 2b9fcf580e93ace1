/*
 * Base for per-connection request tasks: subclasses supply execute(), and callers run it through
 * sendRequest(), which wraps the call in a coroutine context named from table entries plus the
 * connection's name, build and version. Two tasks are equal only when they share the exact runtime
 * class and their connections report the same id, so a set or map holds at most one task of each
 * kind per connection. The message table is unpacked once, on first use of the companion, by
 * reading length-prefixed pieces and XOR-decoding each one.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.AppItem

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext

internal abstract class AbstractConnectionTask(protected val connection: AppItem) {
    /**
     * Derived from connection.id() on every access; equals and hashCode both rely on it.
     */
    val connectionName: String get() = connection.id()

    protected abstract suspend fun execute()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class comparison, so two different subclasses for the same connection are never
        // equal.
        if (javaClass != other?.javaClass) return false
        other as AbstractConnectionTask
        return connectionName == other.connectionName
    }

    suspend fun sendRequest() {
        // Only a CoroutineName is added, so the caller's dispatcher and job stay in effect and
        // execute() runs under the new name.
        withContext(
            CoroutineName(
                "${messages[3]}${connection.name()}${messages[0]}${connection.release().build()}${messages[2]}${connection.release().version()}"
            )
        ) {
            execute()
        }
    }

    override fun hashCode(): Int = connectionName.hashCode()

    companion object {
        // Message table unpacked from two length-prefixed segments, each decoded with its own key.
        private val messages: Array<String> = run {
            // Five slots, filled in order across both segments; count is the next free slot.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 3
            var key = 14
            var second = false
            var pos = -1
            // Each pass skips one prefix char, reads chunk chars, then takes the char after them
            // as the next length; with chunk 3 it reads indices 0 to 2, pos becomes 3, the char at
            // 3 gives the next length, and the next pass starts at 4.
            while (true) {
                pos++
                result[count++] = decode(key, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = packed[pos].code
                    continue
                }
                // When the first segment is used up, the loop switches once to the second segment
                // with a first length of 11 and key 81; the second flag ends the loop after that
                // segment.
                if (second) break
                second = true
                packed = ""
                length = packed.length
                chunk = 0x0b
                key = 81
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character pieces get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven chars and is combined with the key; with key 14,
                // index 8 gives 8 % 7 = 1, mask 50, so that char is XORed with 14 xor 50 = 60.
                val mask = when (index % 7) {
                    0 -> 93
                    1 -> 50
                    2 -> 118
                    3 -> 8
                    4 -> 116
                    5 -> 110
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
