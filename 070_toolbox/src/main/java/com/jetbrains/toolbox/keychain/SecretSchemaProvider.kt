/*
 * Builds a native secret schema on each call through the owner's library. The schema pairs the
 * owner's service attribute and then its account attribute, each with type value 0, and ends the
 * variadic attribute list with null. The schema name is a fixed string computed once in the
 * companion.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaProvider(private val owner: SecretServiceBackend) : () -> Pointer {
  /**
   * The owner's library must be loaded before invoke runs, because !! throws NullPointerException
   * when it is null.
   */
  override fun invoke(): Pointer = owner.library!!.secret_schema_new(
    SCHEMA_NAME,
    2,
    owner.serviceAttribute,
    0,
    owner.accountAttribute,
    0,
    null,
  )

  companion object {
    private val SCHEMA_NAME: String = decode(45, prepare(""))

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x39).toChar()
      }
      return chars
    }

    // Reverses the XOR obfuscation of a string constant.
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 7
          1 -> 41
          2 -> 118
          3 -> 122
          4 -> 68
          5 -> 70
          else -> 57
        }
        // The XOR key is key xor a seven-position cyclic mask, so the transform is its own
        // inverse.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
