/*
 * Produces a label that puts a fixed prefix in front of the holder's toString text. The prefix is
 * restored once from an encoded constant when the class loads.
 */
package com.jetbrains.toolbox.http

internal class ToStringProvider(private val holder: ItemStateHolder) : () -> String {
    override operator fun invoke(): String {
        return PREFIX + holder
    }

    companion object {
        private val PREFIX: String = decode(90, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            // A one-character input has its first char xored with 0x3d before decode runs, and
            // longer inputs are passed through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        // Restores an encoded string constant with a rotating xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters, so index 9 takes the mask for 9 % 7 = 2,
                // which is 33, combined with key 90.
                val mask: Int = when (index % 7) {
                    0 -> 112
                    1 -> 22
                    2 -> 33
                    3 -> 83
                    4 -> 74
                    5 -> 48
                    else -> 61
                }
                // Xor undoes itself, so applying the same key and masks twice gives back the
                // original chars.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
