/*
 * Pairs an SSLSocketFactory with a CertTrustManager as a value object. Both equals and hashCode
 * depend on exactly these two fields, so contexts built from equal parts compare equal and can be
 * used as map keys. toString joins the two fields with text from a string table that the companion
 * fills at class load.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class TlsContext(val sslSocketFactory: SSLSocketFactory, val options: CertTrustManager) {
  override fun toString(): String {
    return "${strings[0]}${sslSocketFactory}${strings[2]}${options}${""}"
  }

  override fun hashCode(): Int {
    var result = sslSocketFactory.hashCode()
    result = 31 * result + options.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TlsContext) return false

    if (sslSocketFactory != other.sslSocketFactory) return false
    if (options != other.options) return false

    return true
  }

  companion object {
    private val strings = kotlin.collections.ArrayList<String>()
    init {
      decodeBlob("", 22, 85)
      decodeBlob("", 15, 84)
    }

    // A blob holds chunks, each preceded by a char giving its length (the first length is passed in)
    private fun decodeBlob(blob: String, firstLength: Int, key: Int) {
      var start = 0
      var length = firstLength
      while (true) {
        strings.add(xorDecodeString(key, blob.substring(start, start + length)))
        val end = start + length
        if (end >= blob.length) return
        length = blob[end].code
        start = end + 1
      }
    }

    private fun xorDecodeString(key: Int, s: String): String {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3a).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 6
          1 -> 74
          2 -> 62
          3 -> 88
          4 -> 3
          5 -> 95
          else -> 58
        }
        // Each char is XORed with the key combined with a mask picked by its position mod 7, so
        // the mask pattern repeats every seven chars. A string shorter than two chars first gets
        // one extra XOR with a fixed constant.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
