/*
 * Sets a shared boolean flag once any string it receives contains one of a fixed list of patterns.
 * The BooleanRef is owned by the caller, who reads it after feeding strings in. Once true, the
 * flag stays true and later calls skip the search.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref.BooleanRef

internal class MatchFlagUpdater(private val state: BooleanRef, private val patterns: List<String>) : (String) -> Unit {
    override fun invoke(s: String) {
        if (!state.element) {
            // Substring test, not equality; an empty pattern matches every string and an empty
            // list never matches.
            val found = patterns.any { s.contains(it) }
            if (found) {
                state.element = true
            }
        }
    }

    companion object {
        /**
         * Decoded once when the class loads, using key 87, whose entry-0 effect is 87 xor 40 =
         * 127.
         */
        private val strings = decodeString(87, toXorChars(""))

        // XORs each char with the key and a seven-entry repeating mask
        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = (when (index % 7) {
                    0 -> 40
                    1 -> 41
                    2 -> 121
                    3 -> 120
                    4 -> 78
                    5 -> 90
                    else -> 36
                })
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index += 1
            }
            return String(chars).intern()
        }

        // Single-character strings get an extra XOR on their only char
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x24).toChar()
            }
            return chars
        }
    }
}
