/*
 * Stores and reads passwords in the Windows Credential Manager through JNA bindings to the Cred
 * API, using the account string as the credential's target name. getPassword reads a generic
 * credential and turns its blob into a String, while setPassword writes one built by buildCred, or
 * deletes it when the password is empty. Failures are logged or swallowed rather than thrown, so
 * callers see only null or a normal return. Log text comes from a string table that the companion
 * object builds once, on first use.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.keychain.interop.CREDENTIAL
import com.jetbrains.keychain.interop.CredAdvapi32
import com.jetbrains.keychain.interop.PCREDENTIAL
import com.jetbrains.keychain.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

/**
 * Windows backend using Cred API to manage credentials in the Cred database
 */
internal class WindowsKeychainBackend : KeychainBackend {
    override val isAvailable: Boolean
        get() = OS.isWindows

    override fun getPassword(service: String, account: String): String? {
        val credx = PCREDENTIAL()
        return try {
            // CredRead with type 1 (CRED_TYPE_GENERIC) fills credx with a pointer owned by the
            // Cred API; the finally block frees it with CredFree on every path, including
            // exceptions.
            if (CredAdvapi32.INSTANCE.CredRead(account, 1, 0, credx)) {
                // The blob bytes are copied out before CredFree runs, and a null blob gives an
                // empty string.
                val blob = credx.credential!!.let { credential ->
                    val cred = CREDENTIAL(credential)
                    cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize)
                }
                // Kotlin's String(ByteArray) decodes UTF-8, matching password.toByteArray() in
                // setPassword, so stored text round-trips.
                String(blob ?: ByteArray(0))
            } else {
                // A missing entry or any other read failure is logged at debug level with the last
                // Win32 error text and reported as null.
                val e = Kernel32Util.getLastErrorMessage()
                Logger.debug((stringTable)[6] + account + (stringTable)[0] + e)
                null
            }
        } catch (e: Throwable) {
            Logger.error(e)
            null
        } finally {
            credx.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        // An empty password means removal, and any failure to delete, such as there being no
        // entry, is ignored.
        if (password.isEmpty()) {
            runCatching { CredAdvapi32.INSTANCE.CredDelete(account, 1, 0) }
            return
        }

        val passwordByteArray = password.toByteArray()
        val cred = buildCred(account, account, passwordByteArray)
        // runCatching swallows any exception from CredWrite, so setPassword returns normally
        // either way.
        runCatching {
            CredAdvapi32.INSTANCE.CredWrite(cred, 0)
        }
    }

    /**
     * Target name and user name both come from the caller; Persist 2 is
     * CRED_PERSIST_LOCAL_MACHINE, so the entry outlives the logon session, and CredentialBlobSize
     * must equal the wrapped array's length.
     */
    private fun buildCred(key: String, username: String, credentialBlob: ByteArray): CREDENTIAL {
        val cred = CREDENTIAL()
        cred.Flags = 0
        cred.Type = 1
        cred.TargetName = WString(key)
        cred.CredentialBlobSize = credentialBlob.size
        cred.CredentialBlob = byteArrayPointer(credentialBlob)
        cred.Persist = 2
        cred.UserName = WString(username)
        return cred
    }

    private companion object {
        /**
         * getPassword reads entries 6 and 0 of this table as log fragments.
         */
        private val stringTable = decodeStrings()

        private fun splitChars(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 41).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val numArr: IntArray = intArrayOf(5, 30, 83, 103, 41)
            for (index in 0..<(chars.size)) {
                val c = chars[index]
                // Each char is XORed with key and a position mask: index mod 7 of 0 or 1 uses 110,
                // otherwise numArr[index mod 7 − 2]; at index 9 with key 3 the mask is 3 xor 5 =
                // 6.
                chars[index] = (c.code xor
                        (key xor
                                if ((index % 7) < 2) {
                                    110
                                } else {
                                    (index % 7).let { slot: Int -> numArr[slot - 2] }
                                })).toChar()
            }
            return String(chars).intern()
        }

        // The encoded table is stored in two blocks, each decoded with its own key;
        // every chunk after the first is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(8)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 2
            var index = -1
            var key = 3
            var lastBlock = false
            // Each pass decodes one chunk; when the first block ends, the state resets for the
            // second block with key 8, and the loop stops after that block's last chunk.
            while (true) {
                index++
                result[count++] = decodeString(key, splitChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                encoded = ""
                length = "".length
                chunkLength = 0x1a
                index = -1
                key = 8
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
