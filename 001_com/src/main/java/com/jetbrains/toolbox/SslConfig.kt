/*
 * Holds an SSLSocketFactory and a DelegatingTrustManager as a value type with hand-written text,
 * hash and equality.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

internal data class SslConfig(
  val socketFactory: SSLSocketFactory,
  val options: DelegatingTrustManager,
) {
  /**
   * Two table labels are interleaved with the factory and the options.
   */
  override fun toString(): String = buildString {
    append(strings[3])
    append(socketFactory)
    append(strings[2])
    append(options)
    append("")
  }

  override fun hashCode(): Int {
    var result = socketFactory.hashCode()
    // The hash combines the two field hashes as 31 times the factory hash plus the options hash;
    // hashes of 2 and 5 give 67.
    result = result * 31 + options.hashCode()
    return result
  }

  /**
   * Two instances are equal when both fields are equal by their own equals, which keeps this
   * consistent with hashCode.
   */
  override fun equals(other: Any?): Boolean = this === other || (other is SslConfig &&
                                                                this.socketFactory == other.socketFactory &&
                                                                this.options == other.options)

  private companion object {
    // Decodes the obfuscated string table of this class.
    private fun buildStrings(): Array<String> {
      // Four labels are read in two runs of chunks, the first with key 93 and the second with key
      // 36.
      val result = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 13
      var index = -1
      var key = 93
      var lastPart = false
      while (true) {
        index++
        result[count++] = decodeChars(key, maskChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = data[index].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunkLength = 15
        index = -1
        key = 36
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun maskChars(value: String): CharArray {
      val chars = value.toCharArray()
      // Only single-character strings are changed, by XOR with 0x2e.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2e).toChar()
      }
      return chars
    }

    // The mask is key xor a position-cycled salt. For example, key 93 at position 0 uses salt 7,
    // so the mask is 90.
    private fun decodeChars(key: Int, chars: CharArray): String {
      for (position in chars.indices) {
        val salt = when (position % 7) {
          0 -> 7
          1 -> 52
          2 -> 19
          3 -> 61
          4 -> 22
          5 -> 14
          else -> 46
        }
        chars[position] = (chars[position].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }

    private val strings: Array<String> = buildStrings()
  }
}
