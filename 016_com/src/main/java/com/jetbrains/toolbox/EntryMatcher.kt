/*
 * Matches tree nodes by comparing two entries of a node's object form against a fixed name and
 * value. The two lookup keys come from a string table decoded once, when the companion object is
 * initialized. Decoding splits encoded data into length-prefixed chunks, applies an extra XOR to
 * single-character chunks, then XOR-decrypts each chunk.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

/**
 * A predicate that matches a node whose object form holds [name] and [value] under the two keys
 * from the class's string table.
 */
internal class EntryMatcher(
    private val name: String,
    private val value: String,
) : (fN) -> Boolean {

    /**
     * Lets an instance be passed wherever a (fN) -> Boolean is expected, such as a filter; it
     * delegates to matches.
     */
    override fun invoke(node: fN): Boolean = matches(node)

    fun matches(node: fN): Boolean {
        val obj = node.asObjectOrNew()
        val k = keys
        // Both comparisons must hold, and && skips the second lookup when the first entry differs
        // from name.
        return obj.a(k[0]).o() == name && obj.a(k[1]).o() == value
    }

    companion object {
        /**
         * Decoded once at companion initialization and shared by all instances; keys[0] pairs with
         * name and keys[1] with value.
         */
        private val keys: Array<String> = decodeKeys()

        // Reads length-prefixed chunks from the encoded data and decodes each one.
        private fun decodeKeys(): Array<String> {
            val result = arrayOfNulls<String>(2)
            var index = 0
            val data = ""
            val length = data.length
            var chunkLength = '\u000e'.code
            var offset = -1
            while (true) {
                // Each chunk starts one char past the current offset, because the char at that
                // offset holds the next chunk's length; the first chunk's length is the constant
                // above.
                offset++
                result[index++] = decrypt(115, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = data[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only chunks shorter than two chars get this extra XOR; longer chunks pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x78).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7, and each char is XORed with key xor mask; with
                // key 115 at index 8, i % 7 is 1, the mask is 122, and 115 xor 122 is 9.
                val mask = when (i % 7) {
                    0 -> 43
                    1 -> 122
                    2 -> 51
                    3 -> 61
                    4 -> 104
                    5 -> 73
                    else -> 120
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
