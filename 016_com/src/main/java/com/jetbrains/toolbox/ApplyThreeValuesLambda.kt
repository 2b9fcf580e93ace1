/*
 * Callback that gathers three values and hands them to State.setProperty. It reads strings[2] from
 * source as an object with asObjectOrNew. It then passes the asStringOrNull value of target for
 * strings[0], followed by the nested object's values for strings[4] and strings[3]. The five
 * lookup strings come from two encoded literals that are decoded with different keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class ApplyThreeValuesLambda(private val source: fR, private val target: fR) : (State) -> Unit {
    override fun invoke(state: State) = apply(state)

    fun apply(state: State) {
        val r = source.a(strings[2]).asObjectOrNew()
        state.setProperty(
            target.a(strings[0]).asStringOrNull(),
            r.a(strings[4]).asStringOrNull(),
            r.a(strings[3]).asStringOrNull(),
        )
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            val count = decodeChunks("", 9, 71, result, 0)
            // The second literal starts at the slot count that the first call returned, so its
            // chunks follow the first's chunks in the same array. For example, if the first call
            // fills slots 0 and 1, it returns 2, and the second call fills from slot 2.
            decodeChunks("", 10, 80, result, count)
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // Decodes the length-prefixed chunks of an obfuscated string into consecutive slots
        private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                into[count++] = decode(key, encoded.substring(offset, offset + length).toXorChars())
                offset += length
                if (offset >= encoded.length) break
                // Each chunk is followed by one character that holds the length of the next chunk.
                length = encoded[offset].code
            }
            return count
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 47
                    1 -> 32
                    2 -> 22
                    3 -> 110
                    4 -> 103
                    5 -> 65
                    else -> 49
                }
                // The key is XORed with a salt that cycles every 7 positions, and the result is
                // applied to each character.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }

        private fun String.toXorChars() = toCharArray().apply {
            // A single-character chunk gets one more XOR pass
            if (size < 2) {
                this[0] = (this[0].code xor 0x31).toChar()
            }
        }
    }
}
