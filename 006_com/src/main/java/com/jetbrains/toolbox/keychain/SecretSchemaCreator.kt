/*
 * Creates the libsecret schema used by the Secret Service backend. Each invoke asks the backend's
 * loaded library for a schema whose name is unmasked once in the companion. The schema has two
 * string attributes, named by the backend's service key and account key.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaCreator(private val backend: SecretServiceKeychainBackend) : () -> Pointer {

    /**
     * The !! throws a NullPointerException if the backend has no library loaded. The trailing null
     * ends libsecret's variadic attribute list.
     */
    override fun invoke(): Pointer =
        backend.libraryOf()!!.secret_schema_new(
            schemaName,
            2, // SECRET_SCHEMA_DONT_MATCH_NAME
            backend.serviceKeyOf(),
            SecretServiceKeychainBackend.SECRET_SCHEMA_ATTRIBUTE_STRING,
            backend.accountKeyOf(),
            SecretServiceKeychainBackend.SECRET_SCHEMA_ATTRIBUTE_STRING,
            null
        )

    private companion object {
        private val schemaName: String = unmaskString(103, toMaskedChars(""))

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 71).toChar()
            }
            return chars
        }

        private fun unmaskString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 37
                    1 -> 74
                    2 -> 6
                    3 -> 114
                    4 -> 101
                    5 -> 57
                    else -> 71
                })).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }
}
