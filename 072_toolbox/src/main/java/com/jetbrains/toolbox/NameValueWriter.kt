/*
 * Writes two string entries onto an fR receiver: a name and a value, both given at construction.
 * The field names come from a three-slot table the companion decodes once. Both properties are
 * read-only, so one instance can be applied as an (fR) -> Unit block to many receivers with the
 * same pair.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.jvm.internal.Lambda

class NameValueWriter(private val name: String, private val value: String) : Lambda<Unit>(1), (fR) -> Unit {

    override fun invoke(o: fR): Unit = applyTo(o)

    fun applyTo(r: fR) {
        // The name is written under slot 2 before the value under slot 0.
        r.a(strings[2], name)
        r.a(strings[0], value)
    }

    companion object {
        // Field names are kept encoded and decoded once when the class loads.
        private val strings: Array<String?> = decodeStrings()

        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '\n'.toInt()
            var index = -1
            while (true) {
                index++
                table[count++] = decode(92, prepare(data.substring(index, index + chunk)))
                // Advance past the chunk. The next char, if any, is the length of the following
                // chunk; for example, chunk 10 starting at 0 leaves index at 10.
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = data[index].toInt()
            }
            return table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 107
                    1 -> 3
                    2 -> 21
                    3 -> 97
                    4 -> 39
                    5 -> 57
                    else -> 33
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
