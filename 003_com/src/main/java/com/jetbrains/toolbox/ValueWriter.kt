/*
 * ValueWriter stores the properties of the given ChannelInfo2 on the node under the first decoded
 * key. Unlike FlagWriter, it returns nothing. The key table is filled once from one packed block
 * by the companion's unpack, toChars and decode helpers.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ValueWriter(private val channelInfo2: ChannelInfo2) : (fR) -> Unit {

    override fun invoke(node: fR) {
        // The properties are read on each call, so a change to channelInfo2 after construction
        // shows up on the next node.
        node.a(KEYS[0], channelInfo2.properties)
    }

    private companion object {
        // Field names are stored encrypted in one packed block
        private val KEYS: Array<String> = ArrayList<String>(2).also {
            // The capacity of 2 only sizes the list. The number of keys depends on how many
            // segments the block holds.
            unpack("", '\t', 59, it)
        }.toTypedArray()

        // Splits the length-prefixed segments of a packed block and decodes each one
        private fun unpack(packed: String, firstLength: Char, key: Int, into: MutableList<String>) {
            var length = firstLength.code
            var start = 0
            while (true) {
                into.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) return
                // Example: with a first length of 3, characters 0 to 2 form a segment, character 3
                // holds the next length, and decoding resumes at 4.
                length = packed[start].code
                start++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A segment shorter than two characters gets an extra XOR on its first character
            // before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask depends on position modulo 7, so positions 0, 7 and 14 share a mask.
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 22
                    2 -> 20
                    3 -> 25
                    4 -> 121
                    5 -> 22
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance for equal text, so repeated decodes share one
            // String.
            return String(chars).intern()
        }
    }
}
