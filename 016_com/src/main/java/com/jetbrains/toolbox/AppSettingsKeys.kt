/*
 * AppSettingsKeys wraps a settings node and reads string fields from it under keys that are
 * decoded once when the class loads. isConfigured needs three of those fields to be non-empty, and
 * equals and hashCode both depend only on the wrapped node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Equality is based on the wrapped settings node.
 */
class AppSettingsKeys(private val settings: fR) {
  /**
   * This is false if any of the three values reads as an empty string.
   */
  val isConfigured: Boolean
    get() = licenseKey != "" && licenseId != "" && secret != ""

  val licenseKey: String
    get() = getString(settings.a(strings[6]))

  val licenseId: String
    get() = getString(settings.a(strings[4]))

  val secret: String
    get() = getString(settings.a(strings[2]))

  val version: String
    get() = getString(settings.a(strings[0]))

  val lastCheck: Long
    get() = settings.a(strings[5]).a(0L)

  val root: fR
    get() = settings.B()

  /**
   * A null or a value of another type makes the right side null, which never equals the non-null
   * settings.
   */
  override fun equals(other: Any?): Boolean {
    return settings == (other as? AppSettingsKeys)?.settings
  }

  override fun hashCode(): Int {
    return settings.hashCode()
  }

  companion object {
    // Keys are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = decodeKeys()

    private fun decodeKeys(): Array<String> {
      // Seven keys are collected; those from the second unpack follow those from the first.
      val keys = ArrayList<String>(7)
      unpack("", 3, 59, keys)
      unpack("", 4, 18, keys)
      return keys.toTypedArray()
    }

    // Each chunk is prefixed by its length, except the first one.
    private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var start = 0
      var length = firstLength
      while (true) {
        into.add(decode(key, blob.substring(start, start + length)))
        start += length
        if (start >= blob.length) {
          return
        }
        length = blob[start].code
        start++
      }
    }

    /**
     * With key 59, index 0 XORs each char with 59 xor 20 = 47.
     */
    private fun decode(key: Int, text: String): String {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x17).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 20
          1 -> 75
          2 -> 3
          3 -> 36
          4 -> 105
          5 -> 20
          else -> 23
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
