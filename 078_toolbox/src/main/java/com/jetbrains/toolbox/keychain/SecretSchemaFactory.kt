/*
 * Builds a libsecret schema on each invoke from a fixed schema name and the backend's key and
 * service attribute names. The schema name is decoded once in the companion by XORing each
 * character with the key and a mask that cycles by index.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaFactory(private val backend: LibSecretBackend) :
    Function0<Pointer> {
    override fun invoke(): Pointer {
        // getLibraryOf must return a loaded library here; a null fails with NullPointerException
        // through the !! operator.
        val library = LibSecretBackend.getLibraryOf(backend)!!
        // The varargs follow libsecret's layout: flags 2 (SECRET_SCHEMA_DONT_MATCH_NAME), then
        // attribute name and type pairs with type 0 for string attributes, ended by null.
        return library.secret_schema_new(
            schemaName,
            2,
            LibSecretBackend.getKeyAttributeNameOf(backend), 0,
            LibSecretBackend.getServiceAttributeNameOf(backend), 0,
            null
        )
    }

    companion object {
        private val schemaName: String = decode(84, prepare(""))

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            // A single-character input is XORed with a constant first; longer inputs are left as
            // they are.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7d).toChar()
            }
            return cs
        }

        // Reverses the per-position XOR mask of an obfuscated string
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 25
                    2 -> 122
                    3 -> 83
                    4 -> 19
                    5 -> 65
                    else -> 125
                }
                // Index 9 gives 9 % 7 = 2 and takes the third mask; XORing a second time with the
                // same value restores the character.
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
