/*
 * Wraps a string sink so that each chunk it receives is first split into lines. Each line is
 * joined with the prefix, the source and texts from the message table, then handed to W8.i.a, and
 * only then is the whole chunk forwarded to the sink. A Throwable from the sink is caught and
 * passed with its message to W8.i.d, so the caller never sees it. The companion fills the message
 * table once, when the class loads.
 */
package com.jetbrains.toolbox.process

import org.tinylog.a.W8

internal class LineLogger(private val prefix: String, private val source: String, private val sink: (String) -> Unit) : (String) -> Unit {
    /**
     * Lets the logger be passed wherever a (String) -> Unit callback is expected; each call goes
     * straight to logLines.
     */
    override fun invoke(p1: String) = logLines(p1)

    internal fun logLines(chunk: String) {
        // lineSequence splits on \n, \r\n and \r, so a chunk such as "abc\n" yields "abc" and a
        // trailing empty line, and both are handed on.
        chunk.lineSequence().forEach { line ->
            W8.i.a("$prefix${MESSAGES[1]}$source${MESSAGES[3]}$line")
        }
        // The sink runs only after every line has been handed to W8.i.a.
        try {
            sink(chunk)
        } catch (ex: Throwable) {
            W8.i.d(ex, "${MESSAGES[4]}$prefix${MESSAGES[2]}${ex.message}")
        }
    }

    companion object {
        // Log message texts are stored encoded and decoded once when the class is loaded.
        private val MESSAGES: Array<String?> = arrayOfNulls<String>(5).also { table ->
            val next = decodeChunks("", 5, 107, table, 0)
            decodeChunks("", 3, 13, table, next)
        }

        // Fills the table from length-prefixed chunks of the source, returns the next free slot.
        private fun decodeChunks(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // After the first chunk, each chunk is preceded by one char whose code is its length:
            // with first length 5, chars 0..4 are decoded, the char at 5 gives the next length,
            // and reading resumes at 6.
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(key, unmask(source.substring(offset, offset + length)))
                offset += length
                if (offset >= source.length) return index
                length = source[offset].code
                offset++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only a single-char chunk gets this extra xor; longer chunks reach decode unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, and each char is xored with key xor mask, so
                // decoding the output again with the same key gives back the input.
                val mask = when (index % 7) {
                    0 -> 94
                    1 -> 63
                    2 -> 9
                    3 -> 51
                    4 -> 16
                    5 -> 57
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
