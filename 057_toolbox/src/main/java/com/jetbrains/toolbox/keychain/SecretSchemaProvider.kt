/*
 * Builds, on demand, the native schema that SecretServiceKeychain uses to look up and store
 * passwords, keyed by that keychain's serviceKey and accountKey.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaProvider(private val keychain: SecretServiceKeychain) : () -> Pointer {
  /**
   * Needs the keychain's library loaded, or `!!` throws. Each of the two keys carries type 0, and
   * null ends the list.
   */
  override fun invoke(): Pointer = keychain.library!!.secret_schema_new(
    schemaName, 2, keychain.serviceKey, 0, keychain.accountKey, 0, null
  )

  companion object {
    private val schemaName = descramble(100, toChars(""))

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7c).toChar()
      }
      return chars
    }

    private fun descramble(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 115
          1 -> 63
          2 -> 49
          3 -> 3
          4 -> 105
          5 -> 67
          else -> 124
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
