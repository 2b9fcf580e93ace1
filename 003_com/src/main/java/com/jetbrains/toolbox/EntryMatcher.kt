/*
 * Acts as a predicate over fN nodes that is true only when two fields of the node, read as
 * strings, equal the name and value given at construction. The two field keys come from a
 * companion string table, built once by splitting an encoded text into length-prefixed chunks and
 * unmasking each chunk with a position-dependent XOR.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN

private class EntryMatcher(private val name: String, private val value: String) : (fN) -> Boolean {
    override fun invoke(n: fN): Boolean {
        val r = n.asObjectOrEmpty()
        // Both fields are read from the same view r, and && means the second lookup runs only when
        // the first field equals name.
        return r.a(strings[0]).o() == name && r.a(strings[1]).o() == value
    }

    companion object {
        // String table, kept encoded and decoded once when the class is loaded
        private val strings: Array<String> = run {
            val result = Array(2) { "" }
            var count = 0
            val encoded = ""
            var chunk = '\u000e'.code
            var position = -1
            while (true) {
                // Position starts at -1 and this step skips the length character, so the first
                // chunk starts at 0 and each later chunk starts just after the character that gave
                // its length.
                position++
                result[count++] = decode(10, maskedChars(encoded.substring(position, position + chunk)))
                position += chunk
                if (position >= encoded.length) {
                    break
                }
                chunk = encoded[position].code
            }
            result
        }

        private fun maskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x4b before the common unmasking in
                // decode.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7 and is combined with key. For example, index 8
                // uses mask 30, so that char is XORed with 10 xor 30 = 20.
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 30
                    2 -> 17
                    3 -> 64
                    4 -> 86
                    5 -> 93
                    else -> 75
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
