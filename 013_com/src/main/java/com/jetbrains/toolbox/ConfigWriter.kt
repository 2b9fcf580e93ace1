/*
 * Enqueues each received Zga on the ActionHandler under a name taken from a two-entry string
 * table. The companion fills that table once when it loads: unpack splits an encoded block into
 * segments, and decode turns each segment into an interned string.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

internal class ConfigWriter(private val actionHandler: ActionHandler) : Lambda<Unit>(1),
    Function1<Zga, Unit> {
    override operator fun invoke(p1: Zga) {
        // Only slot 1 of the table is read.
        actionHandler.enqueue(messages[1], p1)
    }

    companion object {
        private val messages = Array(2) { "" }.also { table ->
            unpack("", 2, 34, table, 0)
        }

        // Decodes length-prefixed segments of an encoded block into the table, returning the next free slot.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                // After the first segment, each length is the code of the character just before
                // that segment, so lengths 2 then 3 fill two slots and return start + 2.
                table[count++] = decode(key, toChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character segment is also XORed with 0x63 before decode runs.
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 13
                    1 -> 24
                    2 -> 54
                    3 -> 26
                    4 -> 72
                    5 -> 26
                    else -> 99
                }
                // Each character is XORed with key XOR a mask that repeats every seven positions,
                // so key 34 at position 0 gives 34 xor 13 = 47.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
