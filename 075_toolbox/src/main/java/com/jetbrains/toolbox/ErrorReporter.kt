/*
 * Reports a rejected value. When the isInvalid object's b method returns true for the string, the
 * error-state callback runs and then W7.i.c gets a message made of the first decoded string
 * followed by the value. When b returns false, nothing happens. The message prefix comes from a
 * two-slot companion table filled once by unpack and decode.
 */
package com.jetbrains.toolbox

import kotlin.text.B3
import org.tinylog.a.W7

/**
 * Runs the callback and logs the value when the matcher accepts it.
 */
internal class ErrorReporter(
    private val isInvalid: B3,
    private val setErrorState: () -> Unit,
) : Function1<String, kotlin.Unit> {
    override fun invoke(value: String) {
        if (isInvalid.b(value)) {
            // The error state is set before the log call, so it is already in place if logging
            // fails.
            setErrorState()
            W7.i.c("${strings[0]}$value")
        }
    }

    companion object {
        /**
         * One unpack run fills both slots, with a first chunk length of 45 and key 104. Only slot
         * 0 is read here.
         */
        private val strings: Array<String?> = arrayOfNulls<String>(2).also {
            unpack(it, 0, "", '-'.code, 104)
        }

        // Splits the packed text into chunks, each preceded by its length, and decodes them into the table.
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            var index = -1
            while (true) {
                index++
                table[count++] = decode(key, mask(packed.substring(index, index + size)))
                index += size
                if (index >= packed.length) {
                    break
                }
                size = packed[index].code
            }
            return count
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a single-character chunk gets this extra XOR with 0x7e before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt depends on position modulo 7, so positions 0 and 7 use the same value.
                val salt = when (i % 7) {
                    0 -> 15
                    1 -> 72
                    2 -> 116
                    3 -> 80
                    4 -> 87
                    5 -> 53
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
