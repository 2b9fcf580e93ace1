/*
 * A Notifier that passes info and debug messages straight to W7.i, calling b for info and d for
 * debug. Count and event notifications have no effect. LogSinkProvider returns it as the fallback
 * on systems other than Linux, Windows and Mac.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class TinylogSink : Notifier {
    override fun logInfo(message: String) {
        W7.i.b(message)
    }

    override fun logDebug(message: String) {
        W7.i.d(message)
    }

    /**
     * Counts are dropped, so this call produces no output.
     */
    override fun logCount(count: Long) {

    }

    override fun logEvent(event: ItemEvent) {

    }

    companion object {
        // Decodes the string table.
        private val decodedStrings: Array<String?> = run {
            val strings = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\b'
            var pos = -1
            // Runs a single pass with key 107, starting from chunk length 8. Each later chunk's
            // length is read from the char just before it.
            while (true) {
                pos++
                strings[count++] = decode(107, toCharArray(encoded.substring(pos, pos + chunkLength.code)))
                pos += chunkLength.code
                if (pos >= length) {
                    break
                }
                chunkLength = encoded[pos]
            }
            strings
        }

        private fun toCharArray(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (length > index) {
                val ci = index % 7
                // Each char is xored with the key combined with one of seven values picked by
                // index mod 7, and the resulting string is interned.
                chars[index] = (chars[index].code xor (key xor if (ci == 0) 115
                else if (ci == 1) 91
                else if (ci == 2) 101
                else if (ci == 3) 13
                else if (ci == 4) 103
                else if (ci == 5) 99
                        else 80)).toChar()
                ++index
            }
            return String(chars).intern()
        }
    }
}
