/*
 * Wraps a fixed text as a one-argument callable that hands it to a target, making one of two calls
 * on the target depending on whether the text is empty. The messages used in those calls come from
 * a companion table built once, on first use of the class. A packed string is cut into chunks.
 * Each chunk after the first is preceded by a character whose code gives its length. Every chunk
 * is XORed against a seven-step key cycle mixed with seed 64.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ApplyTextAction(
    private val text: String
) : (fR) -> Unit {

    override fun invoke(target: fR) = applyTo(target)

    fun applyTo(target: fR) {
        // An empty text takes the other branch and passes only a message, never the text itself.
        if (text.isEmpty()) {
            target.g(messages[2])
            return
        }

        target.a(messages[1], text)
    }

    private companion object {

        private val messages: Array<String>

        // Splits the packed table into length-prefixed chunks and decodes each one.
        init {
            val decoded = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunkLength = '\b'.code
            var offset = -1
            while (true) {
                offset++
                decoded[index++] = decode(64, toChars(packed.substring(offset, offset + chunkLength)))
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 28
                    1 -> 28
                    2 -> 18
                    3 -> 36
                    4 -> 6
                    5 -> 48
                    else -> 104
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
