/*
 * A function object that takes an fR holder, calls its a with the second string of a table built
 * once at class load and the enabled flag given to the constructor, then returns that same holder
 * so calls can be chained.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class BooleanFlagWriter(
    private val enabled: Boolean
) : (fR) -> fR {

    override fun invoke(holder: fR): fR =
        holder.also { it.a(flagNames[1], enabled) }

    companion object {
        // имена флагов хранятся зашифрованными и расшифровываются при загрузке класса
        private val flagNames: Array<String> = mutableListOf<String>().also {
            unpack("", 2, 26, it)
        }.toTypedArray()

        // строка состоит из кусков, перед каждым следующим куском стоит его длина
        private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                out.add(decode(key, prepare(packed.substring(pos, pos + length))))
                pos += length
                if (pos >= packed.length) break
                length = packed[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only texts shorter than two chars get their first char XORed with 0xc before
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 91
                    1 -> 90
                    2 -> 88
                    3 -> 29
                    4 -> 93
                    5 -> 57
                    else -> 12
                }
                // For key 26 at index 0 the mask is 91, so that char is XORed with 65; running the
                // same pass again restores the input.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
