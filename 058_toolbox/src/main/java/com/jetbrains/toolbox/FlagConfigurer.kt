/*
 * Writes two entries into the builder it receives: the boolean first, then the fN node. Each goes
 * in under its own key, taken from a three-entry string table that the companion object builds
 * once. Each call repeats both writes with the same values.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

/**
 * Puts the given flag and its accompanying node into the builder.
 *
 * @param switchEnabled flag value written first.
 * @param flagValue node written second.
 */
internal class FlagConfigurer(
    private val switchEnabled: Boolean,
    private val flagValue: fN
) : (fR) -> Unit {
    override fun invoke(builder: fR) = configure(builder = builder)
    fun configure(builder: fR) {
        // Uses table positions 2 and 0 as the keys, in that order.
        builder.a(
            strings[2],
            switchEnabled
        )
        builder.a(
            strings[0],
            flagValue
        )
    }

    private companion object {
        private val strings: Array<String> = decode("")

        // Decodes the scrambled string table.
        private fun decode(blob: String): Array<String> {
            // Sized for three entries; a fourth chunk would overrun it.
            val result = arrayOfNulls<String>(3)
            var count = 0
            // The first chunk is 8 characters. Each later chunk's length is the code of the
            // character that precedes it, so the next string starts one past that length
            // character.
            var chunk = 8
            var start = -1
            while (true) {
                start++
                val chars = blob.substring(start, start + chunk).toCharArray()
                // Single-character chunks are XOR-ed once more before the cyclic pass.
                if (chars.size < 2) chars[0] = (chars[0].code xor 0x5e).toChar()
                for (index in chars.indices) {
                    val key = when (index % 7) {
                        0 -> 65
                        1 -> 93
                        2 -> 115
                        3 -> 39
                        4 -> 94
                        5 -> 16
                        else -> 94
                    }
                    // Combines a seven-step position key with 90 before XOR-ing each character.
                    chars[index] = (chars[index].code xor (90 xor key)).toChar()
                }
                result[count++] = String(chars).intern()
                start += chunk
                if (start >= blob.length) break
                // Reaching the blob end stops the loop, so the number of strings produced equals
                // the number of chunks.
                chunk = blob[start].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
