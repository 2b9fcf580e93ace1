/*
 * Runs a callback and writes a log line for a string only when the checker's b accepts it. The log
 * text is a prefix from a two-entry table, built once when the class loads, followed by the string
 * itself.
 */
package com.jetbrains.toolbox

import kotlin.text.B5
import org.tinylog.a.W9

internal class NonBlankLogger(private val blankChecker: B5, private val onBlank: () -> Unit) : (String) -> Unit {

    private companion object {
        private val messages: Array<String?>

        init {
            // Each packed entry is followed by a char holding the length of the next one.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            // The first entry's length is fixed at 3; every later length is read from the char
            // that follows the previous entry.
            var chunk = 3
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(4, prepare(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = packed[offset].code
            }
            messages = result
        }

        /**
         * Only a one-char chunk gets its first char XORed with 0x4a; longer chunks pass through
         * unchanged.
         */
        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        /**
         * Every entry is decoded with seed 4, XORed with a key that cycles every seven positions.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 103
                    1 -> 21
                    2 -> 22
                    3 -> 127
                    4 -> 94
                    5 -> 125
                    else -> 74
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(p1: String) {
        logIfNotBlank(p1)
    }

    fun logIfNotBlank(s: String) {
        // onBlank runs before the message is logged, and only the table's second entry is used as
        // the prefix.
        if (blankChecker.b(s)) {
            onBlank.invoke()
            W9.i.c(messages[1] + s)
        }
    }
}
