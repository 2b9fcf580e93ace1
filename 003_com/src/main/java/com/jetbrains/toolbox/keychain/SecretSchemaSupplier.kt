/*
 * Creates a schema pointer by calling secret_schema_new on the backend's library, passing a fixed
 * schema name and the backend's key and value attribute pointers, each followed by 0, with null
 * ending the variable argument list. backend.library must be non-null, or the !! throws. The name
 * is decoded once per class with key 102 and its own XOR mask table.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

private class SecretSchemaSupplier(private val backend: SecretServiceBackend) : () -> Pointer {
  override fun invoke() = backend.library!!.secret_schema_new(schemaName, 2, backend.keyAttributePointer, 0, backend.valueAttributePointer, 0, null)

  private companion object {
    private val schemaName = decode(102, unmask(""))

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x44).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 57
          1 -> 31
          2 -> 102
          3 -> 108
          4 -> 82
          5 -> 66
          else -> 68
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
