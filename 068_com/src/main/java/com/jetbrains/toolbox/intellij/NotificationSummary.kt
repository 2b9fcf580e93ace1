/*
 * Builds a summary string on each invoke: a header text, then either a fallback text when there
 * are no entries or every notification sorted by its key, each given a shared prefix. The texts
 * and the prefix are produced once in the companion from packed character data.
 */
package com.jetbrains.toolbox.intellij

private class NotificationSummary(
    private val newEntries: Map<String, IdeNotification>
) : () -> String {

    companion object {
        private val texts: Array<String>
        private val prefix = decodeEntry(92, maskEntry(""))

        init {
            // Unpacks the length-prefixed string table.
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = "".length
            var chunkLength = '\u0004'.code
            var offset = -1
            // The first chunk is 4 chars long. After each chunk, the char at the new offset gives
            // the next chunk's length, and the next pass steps past that char.
            while (true) {
                offset++
                decoded[index++] = decode(118, mask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            texts = decoded as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a single-char string has its first char XORed; longer strings pass through
            // unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The shift repeats every 7 chars, so index 8 uses the same shift as index 1. Each
                // char is XORed with key XOR shift.
                val shift = when (i % 7) {
                    0 -> 13
                    1 -> 126
                    2 -> 122
                    3 -> 99
                    4 -> 106
                    5 -> 86
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }

        private fun maskEntry(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decodeEntry(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 72
                    1 -> 14
                    2 -> 29
                    3 -> 83
                    4 -> 96
                    5 -> 5
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(): String {
        val linePrefix = when {
            newEntries.isEmpty() -> texts[0]
            else -> newEntries.toSortedMap()
                .values.joinToString { prefix + it }
        }

        return texts[1] + linePrefix
    }
}
