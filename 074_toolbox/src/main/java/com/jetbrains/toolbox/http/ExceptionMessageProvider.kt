/*
 * Builds an error message by putting a fixed prefix, restored once from an encoded constant when
 * the class loads, in front of a throwable's message.
 */
package com.jetbrains.toolbox.http

internal class ExceptionMessageProvider(private val cause: Throwable) : () -> String {
    override operator fun invoke(): String {
        // A null message is appended as the text "null", because String.plus accepts any value.
        return PREFIX + cause.message
    }

    companion object {
        private val PREFIX: String = decode(70, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            // A one-character input has its first char xored with 0x4a before decode runs, and
            // longer inputs are passed through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        // Restores an encoded string constant with a rotating xor mask.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters, so index 8 takes the mask for 8 % 7 = 1,
                // which is 19, combined with key 70.
                val mask: Int = when (index % 7) {
                    0 -> 29
                    1 -> 19
                    2 -> 36
                    3 -> 73
                    4 -> 82
                    5 -> 98
                    else -> 74
                }
                // Xor undoes itself, so running the same key and masks over the output again gives
                // back the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
