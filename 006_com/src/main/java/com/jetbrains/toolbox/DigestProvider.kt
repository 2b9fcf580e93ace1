/*
 * Serves MessageDigest objects for one algorithm through a Kotlin property delegate. One prototype
 * digest is built when the provider is constructed, and each property read returns a clone of it,
 * so callers never share digest state. At class load the companion fills a string table used for
 * the log text.
 */
package com.jetbrains.toolbox

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class DigestProvider(private val algorithm: String) {
  operator fun getValue(nothing: Void?, property: KProperty<*>): MessageDigest {
    // Cloning the prototype avoids a new provider lookup on every read. If clone throws, the error
    // is logged and a new instance is created instead.
    return try {
      digest.clone() as MessageDigest
    } catch (throwable: Throwable) {
      Logger.info("${strings[0]}${algorithm}${strings[2]}${throwable.message}")
      // in case the digest doesn't support cloning, we need to instantiate a new one
      MessageDigest.getInstance(algorithm)
    }
  }

  /**
   * This is created eagerly, so an unsupported algorithm makes the constructor throw rather than
   * the first property read.
   */
  private val digest: MessageDigest = MessageDigest.getInstance(algorithm)

  companion object {
    private val strings = kotlin.collections.ArrayList<String>()
    init {
      decodeBlob("", 24, 8)
      decodeBlob("", 64, 127)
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
        chars[0] = (chars[0].code xor 0x47).toChar()
      }
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 92
          1 -> 33
          2 -> 66
          3 -> 8
          4 -> 89
          5 -> 94
          else -> 71
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
