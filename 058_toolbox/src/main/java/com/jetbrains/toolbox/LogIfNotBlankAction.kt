/*
 * Runs a callback and writes a log line for each string the given checker accepts, and ignores the
 * rest. The log prefix comes from a companion table decoded once, on first use. A packed string is
 * split into chunks. The first chunk's length is fixed in code, and each later chunk is preceded
 * by a character whose code gives its length. Each chunk is XORed with a seven-step key cycle
 * combined with seed 24.
 */
package com.jetbrains.toolbox

import kotlin.text.B3
import org.tinylog.a.W7

internal class LogIfNotBlankAction(
    private val blankChecker: B3,
    private val onNonBlank: () -> Unit
) : (String) -> Unit {

    override fun invoke(s: String) = logIfNotBlank(s)

    fun logIfNotBlank(s: String) {
        if (blankChecker.b(s)) {
            onNonBlank()
            // The callback runs before the log line, so it has already run even if logging throws.
            W7.i.c(messages[1] + s)
        }
    }

    private companion object {

        private val messages: Array<String>

        // Splits the packed table into length-prefixed chunks and decodes each one.
        init {
            val decoded = Array(2) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '\u0003'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decode(24, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            messages = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk gets an extra XOR with 5 before the key cycle is applied.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 127
                    1 -> 20
                    2 -> 106
                    3 -> 48
                    4 -> 41
                    5 -> 41
                    else -> 5
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
