/*
 * Predicate that converts an fN with toObject and checks two of its fields against the name and
 * value given at construction. The fields are looked up by keys the companion decodes once.
 * Instances can be passed wherever an (fN) -> Boolean is taken.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

import kotlin.jvm.internal.Lambda

class EntryMatcher(private val expectedName: String, private val expectedValue: String) : Lambda<Boolean>(1), (fN) -> Boolean {

    override fun invoke(o: fN): Boolean = matches(o)

    fun matches(n: fN): Boolean {
        val r: fR = toObject(n)
        // Both checks use string equality. Because of &&, the second lookup is skipped when the
        // first value differs, so the result is true only when both match.
        return r.a(strings[0]).o() == expectedName && r.a(strings[1]).o() == expectedValue
    }

    companion object {
        // Lookup keys are kept encoded and decoded once when the class loads.
        private val strings: Array<String?> = decodeStrings()

        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = '\u000e'.toInt()
            var index = -1
            while (true) {
                index++
                table[count++] = decode(30, prepare(data.substring(index, index + chunk)))
                // Jump past the chunk just read. For chunk 14 starting at 0, chars 0-13 are read,
                // char 14 holds the next length and the next chunk starts at 15.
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
            // A single-char string gets an extra XOR before decode applies the position masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x3c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 83
                    2 -> 110
                    3 -> 108
                    4 -> 112
                    5 -> 98
                    else -> 60
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
