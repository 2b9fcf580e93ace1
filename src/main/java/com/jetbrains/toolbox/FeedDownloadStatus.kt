/*
 * Holds whether a feed download succeeded and whether its error should be suppressed, and its
 * toString joins two decoded labels with both flags.
 */
package com.jetbrains.toolbox

data class FeedDownloadStatus(var successful: Boolean = false, var suppressError: Boolean = false) {
  override fun toString(): String {
    val st = successful
    val suppressError = this.suppressError
    return FeedDownloadStatus.STRINGS[0] + st + STRINGS[1] + suppressError + ""
  }

  companion object {
    private val MASKS = intArrayOf(42, 74, 22, 31, 63, 22, 127)

    // Each chunk is preceded by a character holding the length of the next chunk.
    private val STRINGS = run {
        val strings = Array<String>(2){ "" }
        var stringIndex = 0
        val encoded = ""
        val length = "".length
        var chunkLength = '\u001e'.code
        var position = -1

        // Each pass decodes one chunk with key 73; the character after it gives the next chunk's
        // length, and reaching the end stops the loop.
        while (true) {
            position++
            strings[stringIndex] = decode(73, encoded.substring(position, position + chunkLength))
            stringIndex++
            position += chunkLength
            if (position >= length) {
                break
            }
            chunkLength = encoded[position].code
        }

        strings
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A one-character chunk gets an extra XOR with 0x7f before the masked pass, so for it
            // MASKS[6] and 0x7f are both applied.
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
        }
        return String(chars).intern()
    }
  }
}
