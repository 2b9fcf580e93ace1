/*
 * Pairs a name with an optional token, null by default, and prints both through toString(). Its
 * fixed text comes from a three-slot strings array built once when the class loads by a single
 * loop that reads length-prefixed segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.TokenInfo

data public class NamedEntry(
    val name: String,
    val value: TokenInfo? = null
) {

    override fun toString(): String {
        // A null value prints as "null"; the trailing empty template adds nothing.
        return "${strings[0]}$name${strings[1]}$value${""}"
    }

    private companion object {
        // Strings are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = run {
            val arr = Array<String>(3) { "" }
            var i = 0
            val length = "".length
            var str: String
            var k = -1
            var n = 17
            while (true) {
                str = ""
                ++k
                val key = 68
                arr[i++] = run {
                    // The first segment takes 17 chars after k; later lengths come from the char
                    // at the new k.
                    val sub = str.substring(k, k + n)
                    val chars = run {
                        val chars = sub.toCharArray()
                        if (chars.size < 2) {
                            // One-char segments get an extra XOR with 0x1 before the table mask.
                            chars[0] = (chars[0].toInt() xor 0x1).toChar()
                        }
                        chars
                    }
                    for (idx in 0 until chars.size) {
                        // The mask is key XOR table[idx % 7]; for idx 0 that is 68 xor 79 = 11.
                        chars[idx] =
                            (chars[idx].toInt() xor (key xor when (idx % 7) {
                                0 -> 79
                                1 -> 26
                                2 -> 42
                                3 -> 50
                                4 -> 86
                                5 -> 100
                                else -> 1
                            })).toChar()
                    }
                    String(chars).intern()
                }
                k += n
                // The loop stops once k reaches length; otherwise it reads the next length from
                // str[k].
                if (k >= length) {
                    break
                }
                n = str[k].toInt()
            }
            arr
        }
    }
}
