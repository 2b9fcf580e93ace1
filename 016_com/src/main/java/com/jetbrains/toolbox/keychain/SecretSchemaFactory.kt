/*
 * Creates a libsecret schema by calling secret_schema_new on the backend's loaded library. It
 * passes a schema name decoded once per class (key 103), the flag value 2, and the backend's
 * username and service attribute names, each paired with type 0. The trailing null ends
 * libsecret's variable attribute list.
 */
package com.jetbrains.toolbox.keychain

import com.sun.jna.Pointer

internal class SecretSchemaFactory(private val backend: SecretServiceBackend) : () -> Pointer {
    override fun invoke(): Pointer {
        // The backend's library must already be loaded, or the !! throws before any native call.
        val lib = backend.library!!
        return lib.secret_schema_new(
            SCHEMA_NAME,
            2,
            backend.usernameAttribute,
            0,
            backend.serviceAttribute,
            0,
            null
        )
    }

    companion object {
        private val SCHEMA_NAME = unpackString(103, toChars(""))

        private fun toChars(str: String): CharArray {
            var buf = str.toCharArray()
            if (buf.size < 2) {
                buf[0] = (buf[0]).toInt().xor(0x5).toChar()
            }
            return buf
        }

        // Decodes a string packed with a position-dependent XOR key
        private fun unpackString(n: Int, buf: CharArray): String {
            var j = 0
            val len = buf.size
            while (j < len) {
                val c = buf[j]
                val r = when (j % 7) {
                    0 -> 0x5f
                    1 -> 0x3d
                    2 -> 0x10
                    3 -> 0x2f
                    4 -> 0x4f
                    5 -> 0x40
                    else -> 0x5
                }
                // For example, at j = 1 the mask is 0x3d, so the char is XORed with 0x67 xor 0x3d
                // = 0x5A.
                buf[j] = (c.toInt().xor(n.xor(r))).toChar()
                ++j
            }
            return String(buf).intern()
        }
    }
}
