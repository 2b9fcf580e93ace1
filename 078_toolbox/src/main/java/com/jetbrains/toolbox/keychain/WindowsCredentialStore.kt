/*
 * Reads and writes passwords as generic Windows credentials through CredAdvapi32, using the
 * account string as the target name. readPassword copies the credential blob into a UTF-8 string
 * and frees the native buffer on every path. writePassword deletes the entry when the secret is
 * empty and otherwise writes a credential that persists on the local machine. The companion fills
 * an eight-entry string table once, and the read failure path uses it.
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

class WindowsCredentialStore : CredentialStore {
    override val isAvailable: Boolean
        get() = PlatformInfo.current.isWindows

    override fun readPassword(
        service: String,
        account: String,
    ): String? {
        val pcred = PCREDENTIAL()
        return try {
            // Type 1 is CRED_TYPE_GENERIC; on success Windows fills pcred with a buffer that must
            // be released with CredFree.
            val ok = CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcred)
            if (ok) {
                val credPtr = pcred.credential!!
                val credential = CREDENTIAL(credPtr)
                val blobPtr = credential.CredentialBlob
                // getByteArray copies the bytes onto the Java heap, so the result survives the
                // CredFree in finally; a null blob gives an empty string.
                val bytes = blobPtr?.getByteArray(0, credential.CredentialBlobSize) ?: ByteArray(0)
                bytes.toString(Charsets.UTF_8)
            } else {
                // Joins table entries 7 and 5 around the account, appends ry.a(), and passes the
                // result to W7.i.a.
                W7.i.a(strings[7] + account + strings[5] + ry.a())
                null
            }
        } catch (t: Throwable) {
            W7.i.c(t)
            null
        } finally {
            // Runs after the string is built and on every exit, and frees only when CredRead
            // actually returned a buffer.
            pcred.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
        }
    }

    override fun writePassword(
        service: String,
        account: String,
        secret: String,
    ) {
        // An empty secret means removal, and delete errors are swallowed, so removing an absent
        // entry stays silent.
        if (secret.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
            } catch (ignored: Throwable) { /* ignore delete failures */
            }
            return
        }

        val bytes = secret.toByteArray(Charsets.UTF_8)
        val cred = buildCredential(account, account, bytes)
        try {
            CredAdvapi32.INSTANCE.CredWrite(cred, 0)
        } catch (ignored: Throwable) {
            // Write failures are ignored
        }
    }

    private fun buildCredential(name: String, account: String, password: ByteArray): CREDENTIAL {
        val credential = CREDENTIAL()
        credential.Flags = 0
        credential.Type = 1
        credential.TargetName = WString(name)
        // The size counts UTF-8 bytes, not characters: "é" gives 2.
        credential.CredentialBlobSize = password.size
        credential.CredentialBlob = byteArrayPointer(password)
        // Persist 2 is CRED_PERSIST_LOCAL_MACHINE, so the credential outlives the current logon
        // session.
        credential.Persist = 2
        credential.UserName = WString(account)
        return credential
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the obfuscated string table from two length-prefixed segments
        init {
            // Each chunk is preceded by a character whose code is the chunk's length. The first
            // chunk of each segment is the exception: its length is set directly, from the code of
            // ',' and then from 7. Starting offset at -1 lets the increment step over the length
            // character. The cast below assumes all eight slots were filled.
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = ','.code
            var offset = -1
            var key = 107
            var lastSegment = false
            while (true) {
                offset++
                val chunk = source.substring(offset, offset + chunkLength)
                decoded[count++] = decode(key, prepare(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = source[offset].code
                    continue
                }
                // After the first segment is used up, the second is loaded with key 7; the loop
                // ends when the second segment is used up.
                if (lastSegment) {
                    break
                }
                source = ""
                length = "".length
                chunkLength = '\u0007'.code
                offset = -1
                key = 7
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x33).toChar()
            }
            return cs
        }

        // Reverses the per-position XOR mask of an obfuscated string
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 47
                    1 -> 117
                    2 -> 36
                    3 -> 57
                    4 -> 26
                    5 -> 56
                    else -> 51
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
