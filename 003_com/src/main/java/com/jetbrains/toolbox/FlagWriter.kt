/*
 * FlagWriter stores a fixed boolean on a node under a decoded key and returns that same node, so
 * it can be chained with other node transforms. The key table is built once when the companion
 * loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class FlagWriter(private val value: Boolean) : (fR) -> fR {

    override operator fun invoke(node: fR): fR {
        // The same node instance is returned, not a copy, so callers keep working on the object
        // they passed in.
        node.a(KEYS[1], value)
        return node
    }

    private companion object {
        // Field names are stored encrypted in one packed block
        private val KEYS: Array<String> = ArrayList<String>(2).also {
            unpack("", '\u0002', 80, it)
        }.toTypedArray()

        // Splits the length-prefixed segments of a packed block and decodes each one
        private fun unpack(packed: String, firstLength: Char, key: Int, into: MutableList<String>) {
            var length = firstLength.code
            var start = 0
            while (true) {
                // Each segment runs from start for length characters, so every length must fit in
                // what is left of the block.
                into.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) return
                // The character after a segment is read as the next segment's length, and start
                // skips past it. Example: a first length of 2 takes characters 0 and 1, character
                // 2 gives the next length, and that segment begins at 3.
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character segment gets an extra XOR before the positional decode.
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 66
                    2 -> 52
                    3 -> 40
                    4 -> 75
                    5 -> 83
                    else -> 13
                }
                // Each character is XORed with the key combined with its position mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
