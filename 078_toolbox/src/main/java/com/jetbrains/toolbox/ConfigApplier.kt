/*
 * Wraps an fR target in a function object that, when invoked with a context, calls the context's a
 * with the second string table entry and the stored target. The companion builds the string table
 * once, at class initialization, by cutting a packed source into segments and decoding each one
 * with a fixed key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ConfigApplier(private val target: fR) : (fR) -> Unit {
    override fun invoke(context: fR) {
        this.process(context)
    }

    fun process(context: fR) {
        context.a(stringTable[1], this.target)
    }

    companion object {
        // Decoded from a packed source; each segment after the first is prefixed by its length.
        private val stringTable: Array<String> = Array(2) { "" }.also { table ->
            val source = ""
            var index = 0
            var length = 2
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(60, source.substring(offset, offset + length))
                offset += length
                if (offset >= source.length) break
                // The char after each segment gives the next segment's length as its numeric code.
                length = source[offset].code
            }
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            // Each char is XORed with the key combined with one of seven masks, chosen by index
            // modulo 7, so index 9 uses the mask for 2.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 34
                    2 -> 68
                    3 -> 66
                    4 -> 121
                    5 -> 109
                    else -> 74
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
