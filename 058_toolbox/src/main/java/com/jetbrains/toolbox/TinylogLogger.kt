/*
 * Implements Logger by passing info and debug messages unchanged to W7.i, while dropping size
 * reports and events. Its companion holds a string table that is decoded when the companion is
 * first initialised.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class TinylogLogger : Logger {

    override fun logInfo(message: String) {
        W7.i.b(message)
    }

    override fun logDebug(message: String) {
        W7.i.d(message)
    }

    /**
     * This does nothing, so the size is discarded.
     */
    override fun reportSize(size: Long) {
    }

    /**
     * This does nothing, so the event is discarded.
     */
    override fun handleEvent(event: Event) {
    }

    companion object {

        private val strings: Array<String> = initStrings()

        // Decodes the string table of length-prefixed chunks.
        private fun initStrings(): Array<String> {
            val table = Array(3) { "" }
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = 7
            var pos = -1

            while (true) {
                // pos starts at -1, so the first increment reads from index 0. Later increments
                // step past each length character.
                pos++

                val chunk = encoded.substring(pos, pos + chunkLength)
                table[count++] = decodeString(58, toCharArray(chunk))

                pos += chunkLength

                if (pos < length) {
                    // The char code of the character after a chunk sets the next chunk's length.
                    chunkLength = encoded[pos].code
                } else {
                    return table
                }
            }
        }

        private fun toCharArray(text: String): CharArray {
            val charArray = text.toCharArray()
            if (charArray.size < 2) {
                // A one-character chunk is XORed with 0x56 before the cycled mask is applied.
                charArray[0] = (charArray[0].code xor 0x56).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            var index = 0
            while (index < size) {
                val mask = when (index % 7) {
                    0 -> 58
                    1 -> 123
                    2 -> 49
                    3 -> 126
                    4 -> 112
                    5 -> 81
                    else -> 86
                }
                // Since key 58 equals the index-0 mask, 58 xor 58 = 0 leaves characters at indices
                // 0, 7, 14 and so on unchanged. The other positions are flipped.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }

            return String(chars).intern()
        }
    }
}
