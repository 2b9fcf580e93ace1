/*
 * Keeps passwords in the Windows credential store as generic credentials keyed only by target, so
 * the service argument is not used. Reads go through withCredential, which owns the PCREDENTIAL
 * buffer that CredRead fills and frees it after the block. The stored blob is decoded as UTF-8.
 * Read failures are logged and yield null. An empty password deletes the credential instead of
 * storing it. Writes use target as both name and user name and persist to the local machine.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.ry
import org.tinylog.a.W8

class WindowsCredentialStore : KeychainBackend {
    override val isAvailable: Boolean
        get() = PlatformInfo.current.isWindows()

    override fun getPassword(service: String, target: String): String? {
        return withCredential { credPtr ->
            runCatching {
                if (CredAdvapi32.INSTANCE.CredRead(target, CRED_TYPE_GENERIC, 0, credPtr)) {
                    val credential = CREDENTIAL(credPtr.credential!!)
                    // Because withCredential and runCatching are inline, this return leaves
                    // getPassword directly, and the finally block still frees the buffer. A null
                    // blob yields an empty string.
                    return String(credential.CredentialBlob?.getByteArray(0, credential.CredentialBlobSize) ?: ByteArray(0), Charsets.UTF_8)
                } else {
                    // When the read fails, a log line is built from messages entries 2 and 3
                    // around the target, and the method returns null.
                    W8.i.a(messages[2] + target + messages[3] + ry.a())
                    return null
                }
            }.onFailure { e ->
                W8.i.c(e)
            }.getOrNull()
        }
    }

    override fun setPassword(service: String, target: String, password: String) {
        // An empty password deletes the credential. Any exception from the delete is caught and
        // not reported.
        if (password.isEmpty()) {
            runCatching { CredAdvapi32.INSTANCE.CredDelete(target, CRED_TYPE_GENERIC, 0) }
            return
        }

        val passwordBlob = password.toByteArray(Charsets.UTF_8)
        // The target is used as the user name as well.
        val credential = buildCredential(target, target, passwordBlob)
        runCatching { CredAdvapi32.INSTANCE.CredWrite(credential, 0) }
    }

    private inline fun <T> withCredential(block: (PCREDENTIAL) -> T): T {
        var credPtr: PCREDENTIAL? = null
        try {
            credPtr = PCREDENTIAL()
            return block(credPtr)
        } finally {
            // CredFree runs only if CredRead set the credential pointer. This covers both normal
            // and exceptional exits.
            credPtr?.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
        }
    }

    private fun buildCredential(target: String, username: String, blob: ByteArray): CREDENTIAL {
        val credential = CREDENTIAL()
        credential.Flags = 0
        credential.Type = CRED_TYPE_GENERIC
        credential.TargetName = WString(target)
        credential.CredentialBlobSize = blob.size
        credential.CredentialBlob = blob.byteArrayPointer()
        credential.Persist = CRED_PERSIST_LOCAL_MACHINE
        credential.UserName = WString(username)
        return credential
    }

    private companion object {
        private const val CRED_TYPE_GENERIC = 1
        private const val CRED_PERSIST_LOCAL_MACHINE = 2

        private val messages: Array<String?> = unpackAll()

        // Splits the two packed sources into length-prefixed chunks and decodes each chunk
        private fun unpackAll(): Array<String?> {
            // The table has eight slots, and each chunk from both sources fills the next one, so
            // the two sources together must hold at most eight chunks.
            val table = arrayOfNulls<String>(8)
            var index = 0
            var source = ""
            var length = source.length
            var chunkLength = 8
            var pos = -1
            var key = 47
            var lastSource = false
            while (true) {
                // pos steps past the previous length char. For example, with the first chunk
                // length 8, pos goes from -1 to 0, the chunk covers [0, 8), and then the char at
                // index 8 gives the next length, which is skipped on the next pass.
                pos++
                table[index++] = unpackString(key, toChars(source.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = source[pos].toInt()
                    continue
                }
                if (lastSource) {
                    break
                }
                // the second source starts with its own first chunk length and key
                lastSource = true
                source = ""
                length = source.length
                chunkLength = 7
                pos = -1
                key = 56
            }
            return table
        }

        private fun toChars(str: String): CharArray {
            var buf = str.toCharArray()
            if (buf.size < 2) {
                buf[0] = (buf[0]).toInt().xor(0x6b).toChar()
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
                    0 -> 0x47
                    1 -> 0x3d
                    2 -> 0x3a
                    3 -> 0x39
                    4 -> 0x37
                    5 -> 0x53
                    else -> 0x6b
                }
                // For example, with key 47 at j = 2 the XOR value is 0x2F xor 0x3a = 0x15. With
                // key 56 at j = 4 it is 0x38 xor 0x37 = 0x0F.
                buf[j] = (c.toInt().xor(n.xor(r))).toChar()
                ++j
            }
            return String(buf).intern()
        }
    }
}
