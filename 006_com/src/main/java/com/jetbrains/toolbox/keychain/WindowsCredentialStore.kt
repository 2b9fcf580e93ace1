/*
 * Stores and reads passwords in the Windows Credential Manager through the CredAdvapi32 bindings,
 * keyed only by account name. getPassword reads a generic credential and turns its blob into text.
 * setPassword either deletes the credential or writes one built by buildCredential. The companion
 * unmasks a table of log strings once, when the class loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.oi
import org.tinylog.kotlin.Logger

class WindowsCredentialStore : KeychainBackend {

    override fun isAvailable(): Boolean = SystemInfo.isWindows

    /**
     * The service argument is ignored, because the account is the credential's target name. Every
     * failure returns null.
     */
    override fun getPassword(service: String, account: String): String? {
        val pcredential = PCREDENTIAL()
        return try {
            if (CredAdvapi32.INSTANCE.CredRead(account, CredAdvapi32.CRED_TYPE_GENERIC, 0, pcredential)) {
                val credential = CREDENTIAL(pcredential.credential!!)
                val credentialBlob = credential.CredentialBlob
                val credentialBlobData =
                    (credentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: ByteArray(0))
                // Kotlin decodes these bytes as UTF-8, matching the toByteArray call in
                // setPassword. A null blob yields an empty string.
                String(credentialBlobData)
            } else {
                Logger.a(strings[7] + account + strings[5] + oi.a())
                null
            }
        } catch (t: Throwable) {
            Logger.c(t)
            null
        } finally {
            // Runs after success, failure or exception, releasing the buffer that CredRead
            // allocated.
            pcredential.credential?.also {
                CredAdvapi32.INSTANCE.CredFree(it)
            }
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        // An empty password deletes the credential instead of storing an empty blob. A failed
        // delete is ignored.
        if (password.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(account, CredAdvapi32.CRED_TYPE_GENERIC, 0)
            } catch (t: Throwable) {
                // ignore
            }
        } else {
            val passwordBytes = password.toByteArray()
            // The account is both target name and user name, so getPassword finds it by account
            // alone.
            val credential = buildCredential(account, account, passwordBytes)
            try {
                CredAdvapi32.INSTANCE.CredWrite(credential, 0)
            } catch (t: Throwable) {
                return
            }
        }
    }


    private fun buildCredential(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
        val credential = CREDENTIAL()

        credential.Flags = 0
        credential.Type = CredAdvapi32.CRED_TYPE_GENERIC
        credential.TargetName = WString(key)
        credential.CredentialBlobSize = credentialBlob.size
        credential.CredentialBlob = byteArrayPointer(credentialBlob)
        // Local-machine persistence keeps the credential across later logon sessions on this
        // computer.
        credential.Persist = CredAdvapi32.CRED_PERSIST_LOCAL_MACHINE
        credential.UserName = WString(username)

        return credential
    }

    companion object {
        private val strings: Array<String>

        init {
            // The constants are kept as two masked tables of length-prefixed chunks
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            // Each pass skips the length char at pos, takes the next chunkLength chars and reads
            // the char after them as the next length. Starting at pos -1 with length 44, the first
            // chunk is chars 0 to 43 and char 44 holds the next length.
            var chunkLength = ','.code
            var key = 15
            var secondTable = false
            var pos = -1
            while (true) {
                pos++
                decoded[count++] = unmaskString(key, toMaskedChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                } else if (!secondTable) {
                    secondTable = true
                    data = ""
                    chunkLength = '\u0007'.code
                    key = 3
                    pos = -1
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun unmaskString(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 13
                    1 -> 115
                    2 -> 79
                    3 -> 5
                    4 -> 50
                    5 -> 111
                    else -> 3
                })).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }
}
