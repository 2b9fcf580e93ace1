/*
 * Builds a libsecret schema through the backend's library. invoke passes a fixed schema name and
 * the backend's two attribute names, each paired with type 0, and returns the native schema
 * pointer. The schema name is computed once in the companion by XOR-ing literal characters with
 * position-based masks.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SchemaFactory(
    private val backend: SecretServiceBackend
) : () -> Pointer {
    override fun invoke(): Pointer {
        // flags 2: don't match the schema name; attribute type 0: string
        return SecretServiceBackend.libraryOf(backend)!!.secret_schema_new(
            SCHEMA_NAME,
            2,
            SecretServiceBackend.attributeNameOf(backend),
            0,
            SecretServiceBackend.attributeValueOf(backend),
            0,
            null
        )
    }

    companion object {
        /**
         * Initialized once with the companion, so every invoke passes the same interned string.
         */
        private val SCHEMA_NAME: String = decryptString(78, toXorChars(""))

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val garbage = s.toCharArray()
            if (garbage.size < 2) garbage[0] = (garbage[0].code xor 27).toChar()
            return garbage
        }

        @JvmStatic
        private fun decryptString(i: Int, garbage: CharArray): String {
            for (z in garbage.indices) {
                val c = garbage[z]
                val i1 = when (z % 7) {
                    0 -> 116
                    1 -> 59
                    2 -> 78
                    3 -> 30
                    4 -> 64
                    5 -> 24
                    else -> 27
                }
                // Each char is XOR-ed with i combined with a mask chosen by position mod 7, so
                // positions 0 and 7 share a mask.
                garbage[z] = (c.code xor (i xor i1)).toChar()
            }

            return String(garbage).intern()
        }
    }
}
