/*
 * Stores, reads and deletes generic passwords in the macOS keychain through a JNA binding, keyed
 * by a service and an account string. If the native library fails to load, a local implementation
 * is used instead: its status calls return -4 and its other calls do nothing. Every native status
 * passes through checkStatus, which hands the code back unchanged, so callers compare the numbers
 * themselves. writePassword2 reads and may advance the shared SecretServiceBackend.state, and that
 * value also changes which branches run in writePassword2 and checkStatus. Message labels come
 * from STRINGS, which is filled when the class is initialized.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Config
import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.b.VX

class MacosKeychainBackend : PasswordBackend {
    /**
     * Any Throwable from loading is caught, so constructing the backend never fails on a missing
     * library; the failure is only logged.
     */
    private val library = try {
        Native.load(STRINGS[4], MacOsKeychainLibrary::class.java)
    } catch (ex: Throwable) {
        VX.j.d(ex, STRINGS[11])
        object : MacOsKeychainLibrary {
            override fun SecKeychainAddGenericPassword(
                keychain: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: Int,
                passwordData: ByteArray?,
                itemRef: Pointer?
            ): Int {
                // Each status-returning method here returns -4, so callers get a nonzero status
                // instead of an exception.
                return -4
            }

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?
            ): Int {
                return -4
            }

            override fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: IntArray?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?
            ): Int {
                return -4
            }

            override fun SecKeychainItemDelete(itemRef: Pointer): Int {
                return -4
            }

            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
                // A null result sends checkStatus into its branch for a missing message.
                return null
            }

            override fun CFStringGetLength(theString: Pointer): Long {
                return 0L
            }

            override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
                return 0.toChar()
            }

            override fun CFRelease(cf: Pointer) {
            }

            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
            }
        }
    }

    /**
     * Availability depends only on the operating system, not on whether Native.load succeeded.
     */
    override val isAvailable: Boolean
        get() = OperatingSystem.isMac

    override fun readPassword2(service: String, account: String): String? {
        val accountBytes: ByteArray = account.toByteArray(Charsets.UTF_8)
        val passwordLength = IntArray(1)
        // passwordLength, passwordData and itemRef are out-parameters that the native lookup fills
        // in.
        val passwordData = PointerByReference()
        val itemRef = PointerByReference()
        val status = checkStatus(
            STRINGS[2],
            library.SecKeychainFindGenericPassword(
                null, service.length, service.toByteArray(Charsets.UTF_8), accountBytes.size, accountBytes,
                passwordLength, passwordData, itemRef
            )
        )

        // Only these two statuses return early. Other nonzero statuses fall through, and if
        // passwordData was never set the method still returns null at the end.
        if (status == -128 || status == -25293) {
            return null
        }

        val password = passwordData.value
        if (password != null) {
            // The byte count comes from the native out-parameter; a length of 5 copies 5 bytes.
            // The copy is decoded before the buffer is freed, because the pointer must not be read
            // after SecKeychainItemFreeContent.
            val bytes = password.getByteArray(0, passwordLength[0])
            val passwordString = String(bytes, Charsets.UTF_8)
            library.SecKeychainItemFreeContent(null, password)
            return passwordString
        }

        return null
    }

    override fun writePassword2(service: String, account: String, password: String) {
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        // The state is read once, before any native call, and that snapshot drives both the modify
        // condition and the increment below.
        val secret = SecretServiceBackend.state
        // An empty password means the entry is deleted rather than stored.
        if (password.isEmpty()) {
            //delete
            val itemRef = PointerByReference()
            // Null length and data arguments ask only for the item reference, not the secret.
            val status = library.SecKeychainFindGenericPassword(
                null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRef
            )
            // These two statuses skip deletion entirely. Any other status is passed to
            // checkStatus, and then whatever item came back is deleted.
            if (status != -25300 && status != -67701) {
                checkStatus(STRINGS[10], status)
                val item = itemRef.value
                if (item != null) {
                    checkStatus(STRINGS[7], library.SecKeychainItemDelete(item))
                    // Releases the reference that the lookup returned through itemRef.
                    library.CFRelease(item)
                }
            }
        } else {
            //create or update
            val itemRef = PointerByReference()
            // The lookup status is only described. Whether itemRef was filled is what decides
            // between add and modify.
            checkStatus(
                STRINGS[17],
                library.SecKeychainFindGenericPassword(
                    null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, null, null, itemRef
                )
            )

            // The password is kept as bytes so it can be zeroed once the add or modify is done.
            val passwordBytes: ByteArray = password.toByteArray(Charsets.UTF_8)
            val item = itemRef.value
            if (item == null) {
                checkStatus(
                    STRINGS[9],
                    library.SecKeychainAddGenericPassword(
                        null, serviceBytes.size, serviceBytes, accountBytes.size, accountBytes, passwordBytes.size,
                        passwordBytes
                    )
                )
            }
            // the existing item is updated; with the state flag set this runs after an add as well
            if (item != null || secret != 0) {
                // Builds a one-element attribute list for the account, so the modify call writes
                // the account attribute together with the new data.
                val attrs = SecKeychainAttribute()
                attrs.tag = 0x61636374/*'acct' attribute*/
                attrs.length = accountBytes.size
                // With an empty account, data stays unset and length is 0.
                if (accountBytes.isNotEmpty()) {
                    val data = Memory(accountBytes.size.toLong())
                    data.write(0, accountBytes, 0, accountBytes.size)
                    attrs.data = data
                }

                val attrList = SecKeychainAttributeList()
                attrList.count = 1

                // write() copies the Kotlin fields into the structure's native memory before its
                // pointer is stored; without it, the native side would read unwritten fields.
                attrs.write()
                attrList.attr = attrs.pointer

                checkStatus(
                    STRINGS[5],
                    library.SecKeychainItemModifyContent(item!!, attrList, passwordBytes.size, passwordBytes)
                )

                library.CFRelease(item)
            }
            passwordBytes.fill(0)

            // Without a seed, the state goes up by one after each non-empty write (for example 0
            // becomes 1), which changes the branches later writes and checkStatus take.
            if (Config.getSeed() == null) {
                SecretServiceBackend.state = secret + 1
            }
        }
    }

    /**
     * Describes a status code returned from a native call, using the text from SecCopyErrorMessageString.
     *
     * @param message error message to include in the description
     * @return status code, unchanged
     */
    private fun checkStatus(message: String, code: Int): Int {
        // Read once per call; it decides the early return and how many characters are copied.
        val secretServiceState = SecretServiceBackend.state
        //success (0) and -25300 are not described
        if (code != 0 && code != -25300) {
            // A message is requested only for codes other than 0 and -25300.
            val errorMessageRef = library.SecCopyErrorMessageString(code, null)

            val errorMessageBuilder = StringBuilder()
            errorMessageBuilder.append(message).append(STRINGS[1])

            if (errorMessageRef == null) {
                //error ref is null
                errorMessageBuilder.append(code)

                // With no message and a state of 0, the method returns right away with the code.
                if (secretServiceState == 0) {
                    return code
                }
            }

            @Suppress("NAME_SHADOWING")
            val errorMessageRef = errorMessageRef!!
            // The CFString is copied one UTF-16 unit at a time. With a nonzero state the loop
            // stops after index 0, so a 12-character message leaves 11 zero characters.
            val messageChars = CharArray(library.CFStringGetLength(errorMessageRef).toInt())

            for (i in messageChars.indices) {
                messageChars[i] = library.CFStringGetCharacterAtIndex(errorMessageRef, i.toLong())

                if (secretServiceState != 0) {
                    break
                }
            }

            // Releases the message string once its characters are copied.
            library.CFRelease(errorMessageRef)
            errorMessageBuilder.append(messageChars)
                .append(STRINGS[14])
                .append(code)
                .append(')')

            // Every path returns the input code. The built text is not returned.
            return code
        }
        return code
    }

    companion object {
        // string table, decoded when the class is initialized
        private val STRINGS: Array<String> = run {
            // Holds 18 entries; count advances once per decoded chunk.
            val table = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var offset = -1
            var key = 107
            var secondPart = false
            // Each pass decodes one chunk. The first chunk is 7 characters, and each later chunk's
            // length is the character code just before it. When the first data runs out, the loop
            // switches to the second data with key 126, and it stops after that one runs out.
            while (true) {
                offset++
                table[count++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 7
                offset = -1
                key = 126
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Only chunks shorter than 2 characters have their first character XORed with 0x62; longer
         * chunks come back unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask chosen by position modulo 7. For example,
         * index 8 uses the index-1 mask 96, so with key 107 the character is XORed with 11. The
         * result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 47
                    1 -> 96
                    2 -> 73
                    3 -> 28
                    4 -> 46
                    5 -> 20
                    else -> 98
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
