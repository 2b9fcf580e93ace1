/*
 * Creates the schema handle that the secret-service backend needs: each invoke calls
 * secret_schema_new on the backend's library, passing a name decoded once in the companion, the
 * backend's service and account attribute names each followed by 0, and a closing null. The name
 * is XOR-decoded at class load.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaFactory(private val backend: SecretServiceBackend) : () -> Pointer {

    companion object {

        private val schemaName = decodeString(68, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            var data = s.toCharArray();

            if (data.size < 2) {
                data[0] = (data[0].toInt() xor 111).toChar()
            }

            return data
        }

        private fun decodeString(pos: Int, chars: CharArray): String {
            var ix = pos
            var i = 0
            while (i < chars.size) {
                // Each char is XORed with pos and with a key picked by i % 7, so the keys repeat
                // every seven chars; at i = 8, for example, the key is 100 and the mask is 68 xor
                // 100 = 32.
                chars[i] = (chars[i].toInt() xor (ix xor when (i % 7) {
                    0 -> 87
                    1 -> 100
                    2 -> 18
                    3 -> 84
                    4 -> 3
                    5 -> 99
                    else -> 111
                }).toInt()).toChar()
                i++
            }

            return String(chars).intern()
        }
    }

    override fun invoke(): Pointer {
        // The !! throws NullPointerException if the backend has no library, and the trailing null
        // ends the variable argument list.
        return SecretServiceBackend.getLibrary(backend)!!.secret_schema_new(
            schemaName,
            2,
            SecretServiceBackend.getServiceAttributeOf(backend),
            0,
            SecretServiceBackend.getAccountAttributeOf(backend),
            0,
            null)
    }
}
