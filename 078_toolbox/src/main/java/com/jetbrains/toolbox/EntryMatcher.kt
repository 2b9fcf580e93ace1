/*
 * Acts as a predicate over items. It views an item through ItemUtils.asObject, reads two
 * properties whose names come from a strings table, and matches only when both equal the key and
 * value given at construction. The table is built once in the companion object by splitting a
 * packed string into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

internal class EntryMatcher(private val key: String, private val value: String) : (fN) -> Boolean {

    override fun invoke(item: fN): Boolean {
        val properties = ItemUtils.asObject(item)
        // Evaluation short-circuits, so the strings[0] property is read only when the strings[1]
        // property equals key.
        return properties.a(strings[1]).o() == key && properties.a(strings[0]).o() == value
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string constants of this class.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first chunk has length 10. Each later chunk's length is the code of the single
            // char just before it, which is why offset steps past that char at the top of the
            // loop.
            var chunkLength = '\n'.code
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decodeString(33, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-char chunks get an extra XOR with 0x41 before the shared decoding.
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars and is combined with key. For example, at index 0
                // with key 33 the char is XORed with 33 xor 115 = 82.
                val mask = when (index % 7) {
                    0 -> 115
                    1 -> 98
                    2 -> 48
                    3 -> 124
                    4 -> 115
                    5 -> 39
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
