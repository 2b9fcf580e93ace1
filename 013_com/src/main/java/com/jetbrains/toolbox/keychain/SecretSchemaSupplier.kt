/*
 * Builds a libsecret schema from a name decoded once at class load and the backend's two attribute
 * names, returning a fresh schema pointer on each invoke call.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaSupplier(private val backend: LinuxKeychainBackend) : () -> Pointer {
  override fun invoke(): Pointer {
    // Flags 2 = SECRET_SCHEMA_DONT_MATCH_NAME: match on attributes only, not on the schema name.
    return backend.libraryOf.secret_schema_new(
      stringValue, 2,
      backend.attributeKeyOf, 0,
      backend.attributeValueOf, 0,
      null,
    )
  }

  private companion object {
    private val stringValue: String = decode(80, prepare(""))

    private fun prepare(encoded: String): CharArray {
      val chars = encoded.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      val mask = intArrayOf(39, 33, 89, 7, 110, 42, 95)
      for (i in chars.indices) {
        // Each char is XORed with key xor mask[i % 7], so the pattern repeats every seven chars;
        // with key 80, positions 0 and 7 both use 80 xor 39 = 119.
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
