/*
 * Builds a libsecret schema through the owner's SecretLibrary. Its name is decoded once per class
 * load in the companion. Each invoke call creates a new schema whose two string attributes are
 * named by owner.schema and owner.serviceAttribute.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.SecretLibrary
import com.sun.jna.Pointer

private class SchemaPointerSupplier(
  private val owner: LibSecretBackend
) : () -> Pointer {

  companion object {
    private val schemaName = unmask(23, prepare(""))

    private fun prepare(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x18).toChar()
      }
      return cs
    }

    /**
     * Uses the same per-index XOR as the other suppliers with its own table; index 2, for
     * instance, uses 23 xor 3 = 20.
     */
    private fun unmask(seed: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val mask = when (index % 7) {
          0 -> 113
          1 -> 81
          2 -> 3
          3 -> 90
          4 -> 17
          5 -> 119
          else -> 24
        }
        cs[index] = (cs[index].code xor (seed xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }

  /**
   * secret_schema_new is variadic: attribute name and type pairs follow the flags, and the
   * trailing null ends the list.
   */
  override fun invoke(): Pointer {
    // Throws NullPointerException when the owner has no library, so invoke may only run after the
    // owner has set it.
    val library: SecretLibrary = owner.library!!
    // Schema with two string attributes; flag 2 is SECRET_SCHEMA_DONT_MATCH_NAME
    return library.secret_schema_new(schemaName, 2,
                                     owner.schema, SECRET_SCHEMA_ATTRIBUTE_STRING,
                                     owner.serviceAttribute, SECRET_SCHEMA_ATTRIBUTE_STRING,
                                     null as Pointer?)
  }
}
