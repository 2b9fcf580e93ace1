/*
 * Creates a libsecret schema each time it is invoked. It calls secret_schema_new on the backend's
 * loaded library with a fixed schema name and the flag that turns off schema-name matching. It
 * also passes two string-typed attributes named by the backend's key and service attribute memory,
 * with null ending the variadic list. The schema name is computed once and shared by all
 * instances.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

private class SecretSchemaProvider(private val backend: SecretServiceBackend) : () -> Pointer {
  /**
   * library!! throws if the backend has no library loaded, so this must run only after loading.
   * The attribute memory must stay allocated while the schema uses it.
   */
  override fun invoke(): Pointer = backend.library!!.secret_schema_new(
    schemaName,
    SECRET_SCHEMA_DONT_MATCH_NAME,
    backend.keyAttributeMemory,
    SECRET_SCHEMA_ATTRIBUTE_STRING,
    backend.serviceAttributeMemory,
    SECRET_SCHEMA_ATTRIBUTE_STRING,
    null
  )

  companion object {
    // These values follow libsecret's SecretSchemaFlags and SecretSchemaAttributeType numbering.
    private const val SECRET_SCHEMA_DONT_MATCH_NAME = 2
    private const val SECRET_SCHEMA_ATTRIBUTE_STRING = 0

    // Computed when the companion initializes and reused by every provider instance.
    private val schemaName = decodeString(16, prepareChars(""))

    private fun prepareChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x45).toChar()
      }
      return chars
    }

    // Reverses the position-dependent XOR applied to an obfuscated literal.
    private fun decodeString(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 45
          1 -> 30
          2 -> 19
          3 -> 101
          4 -> 45
          5 -> 7
          else -> 69
        }
        // For example, index 4 has mask 45, so the key is 16 xor 45 = 61.
        chars[index] = (chars[index].toInt() xor (seed xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
