/*
 * Parses data URLs into a media type, a base64 flag and a payload, and turns the payload back into
 * bytes. The companion's init block fills a string table before the regex is compiled from one of
 * its entries, so that block must stay above dataUrlRegex.
 */
package com.jetbrains.toolbox

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Pattern

data class DataUrl(val mediaType: String, val isBase64: Boolean, val data: String) {

  /**
   * Base64 payloads try the URL-safe alphabet first and fall back to the standard one. If both
   * reject the input, the second exception propagates. Other payloads are percent-decoded as UTF-8
   * and then re-encoded to bytes.
   */
  fun rawData(): ByteArray =
    if (isBase64) {
      try {
        Base64.getUrlDecoder().decode(data)
      } catch (e: IllegalArgumentException) {
        Base64.getDecoder().decode(data)
      }
    } else {
      URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
    }

  companion object {
    private val decodedStrings = Array(12) { "" }
    init {
      var decodedStringIndex = 0
      run {
        var string = ""
        var length = string.length
        // Each chunk's length is read from the character right after the previous chunk, so chunks
        // are decoded strictly in sequence.
        var nextBounds = 5
        var key = 4
        var i = -1
        while (true) {
          i++
          val xorStringChars = string.substring(i, i + nextBounds).toXorStringChars()
          val decodedString = decryptString(key, xorStringChars)
          decodedStrings[decodedStringIndex++] = decodedString
          i += nextBounds
          if (i < length) {
            nextBounds = string[i].code
          } else if (key == 4) {
            // The second encoded block has its own key and first chunk length
            string = ""
            length = string.length
            nextBounds = 18
            key = 38
            i = -1
          } else {
            break
          }
        }
      }
    }

    private fun String.toXorStringChars(): CharArray {
      val chars = toCharArray()
      // Only single-character chunks get this extra XOR.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 'P'.code).toChar()
      }
      return chars
    }

    private fun decryptString(length: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The length parameter acts as the key, and the mask cycles every seven characters, so
        // index 9 uses 110.
        val xorMask = when (i % 7) {
          0 -> 103
          1 -> 33
          2 -> 110
          3 -> 22
          4 -> 8
          5 -> 82
          else -> 80
        }
        chars[i] = (chars[i].code xor (length xor xorMask)).toChar()
      }
      return String(chars).intern()
    }

    private val dataUrlRegex = Pattern.compile(decodedStrings[3])

    /**
     * Returns null unless the whole input matches. A non-empty second group sets isBase64.
     */
    fun fromString(dataUrl: String): DataUrl? {
      val matcher = dataUrlRegex.matcher(dataUrl)
      if (matcher.matches()) {
        val mediaType = matcher.group(1)
        val base64 = matcher.group(2)

        return DataUrl(
          mediaType,
          base64.isNotEmpty(),
          matcher.group(3)
        )
      } else {
        return null
      }
    }
  }
}
