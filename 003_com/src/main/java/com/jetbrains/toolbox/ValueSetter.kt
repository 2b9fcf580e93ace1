/*
 * Stores a fixed fR value, info, into any fR it is applied to, by calling target.a with the first
 * decoded string and info. The two-entry string table is built when the class loads. It reads
 * length-prefixed chunks from a masked source, starting with a six-character chunk, and decodes
 * each with key 84.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class ValueSetter(
    private val info: fR
) : Lambda<Unit>(1), (fR) -> Unit {
    override fun invoke(p1: fR): Unit {
        apply(p1)
        return Unit
    }

    fun apply(target: fR) {
        target.a(strings[0], info)
    }

    companion object {
        private val strings: Array<String>

        // Fills the string table from a masked source of length-prefixed chunks.
        init {
            val decoded = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = source.length
            var chunk = 6
            var position = -1
            while (true) {
                position++
                decoded[index++] = decode(84, toMaskedChars(source.substring(position, position + chunk)))
                // After a chunk, position lands on the character that holds the next chunk's
                // length, and the next pass of the loop skips it with position++.
                position += chunk
                // Reaching the end of the source stops the loop, so the number of chunks decides
                // how many table slots get filled.
                if (position >= length) {
                    break
                }
                chunk = source[position].code
            }
            strings = decoded as Array<String>
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        // Reverses the position-dependent xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 72
                    1 -> 103
                    2 -> 58
                    3 -> 97
                    4 -> 39
                    5 -> 78
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
