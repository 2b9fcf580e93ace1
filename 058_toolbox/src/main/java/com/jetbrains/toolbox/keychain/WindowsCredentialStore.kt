/*
 * Reads and writes string secrets in the Windows Credential Manager through CredAdvapi32. Each
 * secret is a generic credential, and the key is used as both target name and user name. Values
 * are stored as UTF-8 bytes, and the service argument is ignored. Writing an empty value deletes
 * the credential instead. Lookup failures are logged; store failures are swallowed. The companion
 * fills a table of message strings at class load.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.ry
import org.tinylog.a.W7

class WindowsCredentialStore(
) : KeychainBackend {
    override fun isAvailable(): Boolean {
        return PlatformInfo.isWindows()
    }

    override fun lookupPassword(service: String, key: String): String? {
        // Receives the pointer that CredRead allocates; the finally block releases it with
        // CredFree on success, failure or exception.
        val pcredential = PCREDENTIAL()
        try {
            // Looks up by key alone, with the generic type and flags 0.
            val result = CredAdvapi32.INSTANCE.CredRead(key, CRED_TYPE_GENERIC, 0, pcredential)
            if (result) {
                val credential = CREDENTIAL(pcredential.credential!!)
                // A null blob becomes an empty array, so a credential with no data yields ""
                // rather than null.
                val blob = credential.CredentialBlob?.getByteArray(
                    0,
                    credential.CredentialBlobSize
                ) ?: ByteArray(
                    0
                )
                return String(blob, charset = Charsets.UTF_8)
            } else {
                // On a false result, logs a message that includes the key, then falls through to
                // return null.
                W7.i.a(strings[4] + key + strings[6] + ry.a())
            }
        } catch (t: Throwable) {
            W7.i.c(t)
        } finally {
            pcredential.credential?.let {
                CredAdvapi32.INSTANCE.CredFree(it)
            }
        }

        // Reached only after a false CredRead result or an exception.
        return null
    }

    override fun storePassword(service: String, key: String, value: String) {
        // An empty value deletes the credential rather than storing an empty blob. Its result is
        // ignored and any exception is swallowed.
        if (value.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(key, CRED_TYPE_GENERIC, 0)
            } catch (t: Throwable) {
                //do nothing
            }
        } else {
            val valueBytes = value.toByteArray(charset = Charsets.UTF_8)
            val cred = createCredential(key, key, valueBytes)
            try {
                // The boolean result is ignored, so a failed write goes unreported.
                CredAdvapi32.INSTANCE.CredWrite(cred, 0)
            } catch (t: Throwable) {
                //do nothing
            }
        }
    }

    private fun createCredential(
        targetName: String,
        userName: String,
        blob: ByteArray
    ): CREDENTIAL {
        val cred = CREDENTIAL()
        cred.Flags = 0
        cred.Type = CRED_TYPE_GENERIC
        cred.TargetName = WString(targetName)
        cred.CredentialBlobSize = blob.size
        cred.CredentialBlob = byteArrayPointer(blob)
        // Local-machine persistence keeps the credential beyond the current logon session.
        cred.Persist = CRED_PERSIST_LOCAL_MACHINE
        cred.UserName = WString(userName)
        return cred
    }

    companion object {
        private const val CRED_TYPE_GENERIC = 1
        private const val CRED_PERSIST_LOCAL_MACHINE = 2

        /**
         * Filled by the init block below; lookupPassword reads entries 4 and 6.
         */
        private val strings = Array(8) { "" }

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val garbage = s.toCharArray()
            if (garbage.size < 2) garbage[0] = (garbage[0].code xor 65).toChar()
            return garbage
        }

        @JvmStatic
        private fun decryptString(i: Int, garbage: CharArray): String {
            for (z in garbage.indices) {
                val c = garbage[z]
                val i1 = when (z % 7) {
                    0 -> 107
                    1 -> 38
                    2 -> 53
                    3 -> 74
                    4 -> 113
                    5 -> 111
                    else -> 65
                }
                garbage[z] = (c.code xor (i xor i1)).toChar()
            }

            return String(garbage).intern()
        }

        // Decodes a packed string of chunks into strings; the char after each chunk holds the length of the next one
        @JvmStatic
        private fun unpackStrings(packed: String, key: Int, firstLength: Int, start: Int): Int {
            var index = start
            var length = firstLength
            // Starts at -1 so the pre-increment lands on 0. Later rounds skip the length char.
            // Example: with firstLength 7, the first chunk is 0..6, its length char sits at 7, and
            // the next chunk begins at 8.
            var position = -1
            while (true) {
                position++
                strings[index++] = decryptString(key, toXorChars(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) {
                    // Returns the next free slot so a later call can append after these entries.
                    return index
                }
                length = packed[position].code
            }
        }

        init {
            val next = unpackStrings("", 63, 7, 0)
            // Continues at the index returned by the first call, so the two packed literals fill
            // consecutive slots.
            unpackStrings("", 70, 2, next)
        }
    }
}
