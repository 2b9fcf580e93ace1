/*
 * Resolves a node for an item through ChangelogExporter and stores this setter's string on it. The
 * value is stored under entry 0 of a string table that the companion decodes once.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fR
import org.jetbrains.annotations.NotNull

internal class ValuePropertySetter(private val owner: ChangelogExporter, private val value: String) : (fR) -> Unit {
    override operator fun invoke(item: fR) {
        apply(item)
    }

    fun apply(@NotNull item: fR) {
        // The owner exporter does the lookup, so the node depends on both the exporter instance
        // and the item passed in.
        val ret = ChangelogExporter.resolveNode(owner, item)
        // The converted value must be an fN, or the cast throws ClassCastException before anything
        // is stored.
        ret.a(strings[0], f4.e(value) as fN)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u000c'.code
            var position = -1
            // Decoding starts with an unprefixed 12-character chunk. Each later chunk is preceded
            // by one character whose code is its length, and every chunk is XORed with 112 and a
            // mask that repeats every seven characters.
            while (true) {
                position++
                decoded[index++] = single(112, toXorBuffer(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            return decoded as Array<String>
        }

        private fun toXorBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        private fun single(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                buf[pos] = (buf[pos].code xor (len xor (when (pos % 7) {
                    5 -> 41
                    4 -> 126
                    3 -> 5
                    2 -> 43
                    1 -> 97
                    0 -> 121
                    else -> 83
                }))).toChar()
            }
            return String(buf).intern()
        }
    }
}
