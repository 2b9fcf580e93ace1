/*
 * Passes text to W9.i.a line by line, tagged with a prefix and a name, then forwards the whole
 * text to a callback and swallows any failure from that callback. The message pieces come from a
 * string table that the companion builds once and reuses on every call.
 */
package com.jetbrains.toolbox.process

import org.tinylog.a.W9

internal class ProcessLineLogger(
    private val prefix: String,
    private val name: String,
    private val action: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(s: String) = logLines(s)

    fun logLines(line: String) {
        // lineSequence splits on \n, \r\n or \r, so one call may emit several entries, and an
        // empty string still yields one empty line.
        line.lineSequence().forEach { lineToLog ->
            W9.i.a(prefix + strings[3] + name + strings[4] + lineToLog)
        }

        val errorMessage = strings[2] + prefix + strings[0]
        // Any Throwable from the callback is caught here, so a failing action never reaches the
        // caller.
        try {
            action.invoke(line)
        } catch (e: Throwable) {
            W9.i.d(e, errorMessage + e.message)
        }
    }

    private companion object {
        // encoded message parts, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(5)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u0019'.code
            var position = -1
            var key = 22
            var lastSegment = false
            // Reads chunks of the current encoded string, with each chunk's length taken from the
            // char before it. It then switches once to a second string and key before stopping.
            while (true) {
                position++
                result[index++] = decrypt(key, toKeyChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                encoded = ""
                length = encoded.length
                chunkLength = '\u0003'.code
                position = -1
                key = 106
                lastSegment = true
            }
            result
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x20).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 7
                    2 -> 54
                    3 -> 6
                    4 -> 16
                    5 -> 103
                    else -> 32
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
