/*
 * Writes an optional string into a node. A non-empty value goes to builder.a under the key in
 * strings[1]. An empty value first calls builder.g with strings[2]. If AppItem.state is non-null,
 * the method stops there; if it is null, builder.a still runs with the empty string. The keys come
 * from a three-slot companion table decoded once.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Puts the value into the node, or takes the empty-value path when it is empty.
 */
internal class OptionalFieldSetter(
    private val value: String,
) : Function1<fR, kotlin.Unit> {
    override fun invoke(builder: fR) {
        // AppItem.state is read before the branch; it matters only when the value is empty.
        val checksum = AppItem.state
        if (value.isEmpty()) {
            builder.g(strings[2])
            if (checksum != null) {
                return
            }
        }
        builder.a(strings[1], value)
    }

    companion object {
        /**
         * One unpack run fills all three slots, with a first chunk length of 8 and key 32.
         */
        private val strings: Array<String?> = arrayOfNulls<String>(3).also {
            unpack(it, 0, "", '\b'.code, 32)
        }

        // Splits the packed text into chunks, each preceded by its length, and decodes them into the table.
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            // Index -1 plus the loop's increment gives 0 for the first chunk. Afterwards the
            // increment steps past each length character.
            var index = -1
            while (true) {
                index++
                table[count++] = decode(key, mask(packed.substring(index, index + size)))
                index += size
                if (index >= packed.length) {
                    break
                }
                size = packed[index].code
            }
            return count
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets an extra XOR with 0xe, so its decoded character differs
            // from a plain decode of the same input.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xe).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles through seven values by position, so index 14 reuses salt 23.
                val salt = when (i % 7) {
                    0 -> 23
                    1 -> 93
                    2 -> 74
                    3 -> 109
                    4 -> 29
                    5 -> 44
                    else -> 14
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
