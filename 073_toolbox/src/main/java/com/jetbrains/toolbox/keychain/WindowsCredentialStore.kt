/*
 * Keeps passwords in the Windows credential store through CredAdvapi32, keyed by the account
 * alone. readPassword uses CredRead and frees the returned buffer, writePassword stores a generic
 * credential with CredWrite, and an empty password deletes the entry with CredDelete. Read
 * failures are logged and yield null, while exceptions from write and delete are caught and
 * dropped. Log text comes from strings decoded once in the companion.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.nT
import org.tinylog.b.VX

class WindowsCredentialStore : PasswordBackend {

    override fun isAvailable(): Boolean {
        return OperatingSystem.isWindows()
    }

    override fun readPassword(service: String, account: String): String? {
        val pcredential = PCREDENTIAL()
        return try {
            // Type 1 is the same generic type that buildCredential sets, so this lookup finds
            // entries that writePassword stored under the same account.
            if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcredential)) {
                val cred = CREDENTIAL(pcredential.credential!!)
                // The size field bounds the copy, and a null blob pointer gives an empty array and
                // so an empty string.
                val blob = cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize) ?: ByteArray(0)
                String(blob, Charsets.UTF_8)
            } else {
                // The message joins decoded fragments 4 and 1 with the account and nT.a().
                VX.a(decodedStrings[4] + account + decodedStrings[1] + nT.a())
                null
            }
        } catch (e: Throwable) {
            VX.c(e)
            null
        } finally {
            // This runs after success, failure or an exception, and frees the buffer only when
            // CredRead filled one in.
            pcredential.credential?.let {
                CredAdvapi32.INSTANCE.CredFree(it)
            }
        }
    }

    override fun writePassword(service: String, account: String, password: String) {
        // An empty password means delete, and any exception from the delete is ignored.
        if (password.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
            } catch (e: Throwable) { }
            return
        }

        val blob = password.toByteArray(Charsets.UTF_8)
        // Target and user name are both the account, which matches the key that CredRead uses.
        val credential = buildCredential(account, account, blob)
        try {
            CredAdvapi32.INSTANCE.CredWrite(credential, 0)
        } catch (e: Throwable) { }
    }

    private fun buildCredential(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
        val cred = CREDENTIAL()
        cred.Flags = 0
        // CRED_TYPE_GENERIC
        cred.Type = 1
        cred.TargetName = WString(key)
        cred.CredentialBlobSize = credentialBlob.size
        cred.CredentialBlob = credentialBlob.byteArrayPointer()
        // CRED_PERSIST_LOCAL_MACHINE
        cred.Persist = 2
        cred.UserName = WString(username)
        return cred
    }

    companion object {

        /**
         * Fills eight slots in order from two packed blocks, and index is shared, so the second
         * block's strings follow those of the first.
         */
        private val decodedStrings: Array<String> = run {
            val decodedStrings = arrayOfNulls<String>(8);
            var index = 0

            // Each block starts with a chunk of the given length; every further chunk is prefixed by its length char
            fun unpack(block: String, firstLength: Int, key: Int) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // For example, with firstLength 8, pos moves 0 → 8, reads a length char n,
                    // then moves to 9 + n, and the loop stops once pos reaches the end of the
                    // block.
                    decodedStrings[index++] = decodeString(key, toXorChars(block.substring(pos, pos + length)))
                    pos += length
                    if (pos >= block.length) {
                        break
                    }
                    // The code of the length char gives the size of the next chunk.
                    length = block[pos].toInt()
                    pos++
                }
            }

            unpack("", 8, 14)
            unpack("", 7, 3)

            // The cast relies on unpack having filled all eight slots.
            decodedStrings as Array<String>;
        }

        private fun toXorChars(s: String): CharArray {
            val data = s.toCharArray()

            if (data.size < 2) {
                data[0] = (data[0].toInt() xor 92).toChar()
            }

            return data;
        }

        private fun decodeString(pos: Int, charArray: CharArray): String {
            var i = pos
            var j = 0
            while (j < charArray.size) {
                // The mask is pos xor a key chosen by j % 7; for the first block, with pos 14, j =
                // 0 gives 14 xor 26 = 20.
                charArray[j] = (charArray[j].toInt() xor (i xor when (j % 7) {
                     0 -> 26
                     1 -> 22
                     2 -> 72
                     3 -> 112
                     4 -> 94
                     5 -> 10
                     else -> 92
                }).toInt()).toChar()
                 j++
            }
            return String(charArray).intern()
        }
    }
}
