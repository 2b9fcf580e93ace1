/*
 * Same shape as NameValueWriter, but with its own decoded key table. It writes the constructor's
 * name and value onto an fR receiver as two entries, using a three-slot table the companion
 * decodes once on class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.jvm.internal.Lambda

class ParamValueWriter(private val name: String, private val value: String) : Lambda<Unit>(1), (fR) -> Unit {

    override fun invoke(o: fR): Unit = applyTo(o)

    fun applyTo(r: fR) {
        // The name goes under slot 1, then the value under slot 2. Slot numbers differ from
        // NameValueWriter because each class decodes its own table.
        r.a(strings[1], name)
        r.a(strings[2], value)
    }

    companion object {
        // Field names are kept encoded and decoded once when the class loads.
        private val strings: Array<String?> = decodeStrings()

        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '\t'.toInt()
            var index = -1
            while (true) {
                index++
                table[count++] = decode(96, prepare(data.substring(index, index + chunk)))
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
            // A one-char chunk is XORed with an extra constant first.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Position i is XORed with key xor the mask for i % 7, so the mask cycle repeats every
            // seven chars.
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 92
                    2 -> 96
                    3 -> 31
                    4 -> 76
                    5 -> 89
                    else -> 18
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
