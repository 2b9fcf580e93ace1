/*
 * Pairs an SSLSocketFactory with a PinningTrustManager as a value type. Equality and hashCode both
 * use these two fields, and toString joins them with label strings from the companion's messages
 * array.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSettings(val socketFactory: SSLSocketFactory, val config: PinningTrustManager) {
  override fun toString(): String {
    return "${messages[3]}$socketFactory${messages[2]}$config"
  }

  override fun hashCode(): Int {
    var result = socketFactory.hashCode()
    // The factor 31 mixes the two field hashes. Both fields also take part in equals, which keeps
    // the two methods consistent.
    result = 31 * result + config.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SslSettings) return false

    // Fields are compared with their own equals, so equality follows however those classes define
    // it.
    if (socketFactory != other.socketFactory) return false
    if (config != other.config) return false

    return true
  }
  companion object {
    private val messages: Array<String> = ArrayList<String>().apply {
      unpack("", 13, 75, this)
      unpack("", 15, 5, this)
    }.toTypedArray()

    // Splits a length-prefixed packed string and decodes each part with the given key.
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
      var index = -1
      var length = firstLength
      while (true) {
        index++
        out.add(decode(key, toDecodeChars(packed.substring(index, index + length))))
        index += length
        if (index >= packed.length) return
        // After each piece, the next character's code gives the following piece's length.
        length = packed[index].code
      }
    }

    private fun toDecodeChars(s: String): CharArray {
      val data = s.toCharArray()
      if (data.size < 2) {
        // Pieces of one character get this extra XOR before the general decode.
        data[0] = data[0].code.xor(18).toChar()
      }
      return data
    }

    private fun decode(i: Int, cArr: CharArray): String {
      var i2 = 0
      while (true) {
        if (cArr.size <= i2) {
          return String(cArr).intern()
        }
        // Position i2 mod 7 picks a value that is XORed with the key and then with the character.
        cArr[i2] = (cArr[i2].code.xor(i.xor(when (i2 % 7) {
          0 -> 40
          1 -> 110
          2 -> 52
          3 -> 126
          4 -> 10
          5 -> 72
          else -> 18
        }))).toChar()
        i2++
      }
    }
  }
}
