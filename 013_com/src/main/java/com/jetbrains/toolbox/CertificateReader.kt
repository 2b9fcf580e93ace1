/*
 * Reads one X.509 certificate from a stream when invoked. The certificate factory's type name
 * comes from a table of strings decoded once when the companion object loads. To build that table,
 * the packed text is split into chunks, each chunk goes through toChars and then decode, and the
 * result fills the next slot.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.io.use
import kotlin.jvm.internal.Lambda

class CertificateReader(private val stream: InputStream) : () -> X509Certificate, Lambda<X509Certificate>(0) {

  /**
   * use closes the stream once generateCertificate returns or throws, and also when the cast
   * fails.
   */
  override fun invoke() = stream.use {
    (CertificateFactory.getInstance(strings[1]).generateCertificate(it) as X509Certificate)
  }

  companion object {

    private val strings: Array<String> = decodeTable()

    // Splits the packed table into length-prefixed chunks and decodes each one.
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(2)
      var index = 0
      val packed = ""
      val length = packed.length
      var chunkLength = 'G'
      var offset = -1
      while (true) {
        offset++
        table[index++] = decode(68, toChars(packed.substring(offset, offset + chunkLength.code)))
        offset += chunkLength.code
        if (offset >= length) {
          break
        }
        // Each later chunk is preceded by one character whose code is that chunk's length; the
        // offset++ at the top of the loop steps past it.
        chunkLength = packed[offset]
      }
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x16).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 120
          1 -> 53
          2 -> 61
          3 -> 81
          4 -> 105
          5 -> 89
          else -> 22
        }
        // Applying the same key and mask twice gives back the input. For example, at index 8, i %
        // 7 is 1, so the character is XORed with 68 xor 53 = 113.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
