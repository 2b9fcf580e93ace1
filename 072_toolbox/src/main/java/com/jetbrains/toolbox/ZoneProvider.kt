/*
 * Supplies one ZoneId, built once when the object first initializes from a string decoded by XOR.
 */
package com.jetbrains.toolbox

import java.time.ZoneId

object ZoneProvider {

    private val zone: ZoneId

    fun getZone(): ZoneId {
        return zone
    }

    init {
        // ZoneId.of throws DateTimeException for a malformed or unknown id, which would make the
        // object fail to initialize.
        val z = ZoneId.of(decode(109, prepare("")))
        zone = z
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x29).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 103
                1 -> 62
                2 -> 87
                3 -> 64
                4 -> 71
                5 -> 7
                else -> 41
            }
            // Each char is XORed with key xor mask; at index 0 this is 109 xor 103 = 10.
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
