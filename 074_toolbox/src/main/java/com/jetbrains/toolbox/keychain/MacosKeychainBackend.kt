/*
 * Stores, reads and deletes generic-password items in the macOS keychain through a JNA binding
 * loaded in the constructor. If loading fails, it uses an in-process stub whose keychain calls
 * report a failure status. lookupPassword and storePassword first search by the UTF-8 bytes of
 * service and account, then read, add, modify or delete the found item, passing the resulting
 * statuses to checkError. Native buffers and item references handed back by a search are freed or
 * released by this class after use. Message texts and the library name come from a table decoded
 * once in the companion object.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.PlatformEnvironment
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

/**
 * Implements [KeychainBackend] using macOS's built-in keychain functionality.
 */
class MacosKeychainBackend : KeychainBackend {
    /**
     * Assigned exactly once in init, so it is never null afterwards; it holds either the real
     * binding or the stub.
     */
    private val library: MacOsKeychainLibrary

    init {
        // Throwable is caught because a failed native load surfaces as an Error such as
        // UnsatisfiedLinkError, and construction must still succeed.
        library = try {
            Native.load(STRINGS[8], MacOsKeychainLibrary::class.java)
        } catch (e: Throwable) {
            Logger.error(e, STRINGS[0])
            // In the stub, pointer and length queries return null or zero, add, modify, find and
            // delete return -4, and the free and release calls do nothing.
            object: MacOsKeychainLibrary {
                override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
                    return null
                }
                override fun CFStringGetLength(theString: Pointer): Long {
                    return 0
                }
                override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
                    return 0.toChar()
                }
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
                    return -4 //errSecUnimplemented
                }
                override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int {
                    return -4 //errSecUnimplemented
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
                    return -4 //errSecUnimplemented
                }
                override fun SecKeychainItemDelete(itemRef: Pointer):Int {
                    return -4 //errSecUnimplemented
                }
                override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}
                override fun CFRelease(cf: Pointer) {}
            }
        }
    }

    /**
     * @return whether this backend can be used on the current platform.
     */
    override fun isAvailable(): Boolean {
        // Depends only on the platform check, not on whether the native library loaded.
        return PlatformEnvironment.isMac()
    }

    /**
     * Looks for a password that matches [service] and [account], or returns
     * null if no password is stored, the request was canceled or access was denied.
     */
    override fun lookupPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray(UTF8)
        // This one-element array is an out-parameter that receives the byte length of the stored
        // password.
        val passwordLengthPointer = IntArray(1)
        val passwordDataPointer = PointerByReference()
        val itemRef = PointerByReference()
        val serviceBytes = service.toByteArray(UTF8)
        val rc = library.SecKeychainFindGenericPassword(
            null,
            serviceBytes.size, serviceBytes,
            accountBytes.size, accountBytes,
            passwordLengthPointer, passwordDataPointer, itemRef)
        checkError(STRINGS[17], rc)
        // The user-cancel status (-128) and the auth-failure status (-25293) both map to null
        // instead of reading data.
        return if ((rc == userCanceled) || (rc == errSecAuthFailed)) {
            // If a user cancels the password request just bail quietly.
            null
        } else {
            // A not-found search leaves the data pointer null, which also yields null.
            val passwordData = passwordDataPointer.value ?: return null
            // Reads exactly the reported number of bytes before UTF-8 decoding; a length of 5
            // reads bytes 0 through 4.
            val password = passwordData.getByteArray(0, passwordLengthPointer[0]).toString(UTF8)
            // The keychain-owned buffer is freed only after its bytes have been copied into a JVM
            // string.
            library.SecKeychainItemFreeContent(null, passwordData)
            password
        }
    }

    // Builds a description of a failed status code; the code itself is returned unchanged.
    private fun checkError(message: String, code: Int): Int {
        val productName = SecretServiceBackend.getApplicationName()
        // Success and item-not-found are not failures, so both skip message building entirely.
        if ((code != errSecSuccess) && (code != errSecItemNotFound)) {
            val cfString = library.SecCopyErrorMessageString(code, null)
            val sb = StringBuilder(message).append(STRINGS[5])
            if (cfString == null) {
                sb.append(code)
                if (productName == null) {
                    return code
                }
            }

            // The length counts UTF-16 units, which are then copied one index at a time into the
            // buffer.
            val cfStringLength = library.CFStringGetLength(cfString!!)
            val buffer = CharArray(cfStringLength.toInt())
            for (i in buffer.indices) {
                val char = library.CFStringGetCharacterAtIndex(cfString, i.toLong())
                buffer[i] = char
                if (productName != null) {
                    break
                }
            }
            // The string came from a Copy function, so the caller owns it and releases it once the
            // characters are copied.
            library.CFRelease(cfString)
            sb.append(buffer)
                .append(STRINGS[10])
                    .append(code)
                .append(')')
        }

        // The input code is returned unchanged on every path.
        return code
    }

    /**
     * Stores [password] in macOS keychain for the given [service] and [account].
     */
    override fun storePassword(service: String, account: String, password: String) {
        // Read before any keychain call; a non-null name also lets the modify step below run.
        val productName = SecretServiceBackend.getApplicationName()
        val serviceBytes = service.toByteArray(UTF8)
        val accountBytes = account.toByteArray(UTF8)

        // an empty password deletes the entry
        if (password.isEmpty()) {

            // find the item to delete
            val rawItem = PointerByReference()
            // Passing null for the length and data out-parameters asks only for the item
            // reference, not the secret.
            val findDeletionResultCode = library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                null,
                null,
                rawItem
            )

            // When there is nothing to delete, the method returns without reporting anything.
            if (findDeletionResultCode == errSecItemNotFound || findDeletionResultCode == -67701) return

            // now check for real errors
            checkError(STRINGS[4], findDeletionResultCode)

            // do the deed: delete the item
            if (rawItem.value != null) {
                // The reference from the search is used for the delete and then released.
                val deletionErrorCode = library.SecKeychainItemDelete(rawItem.value)
                checkError(STRINGS[15], deletionErrorCode)

                // release resources
                library.CFRelease(rawItem.value)
            }

            return
        }

        val item = PointerByReference()
        // Searching first decides whether the item must be added or only updated.
        val findResultCode = library.SecKeychainFindGenericPassword(
            null,
            serviceBytes.size, serviceBytes,
            accountBytes.size, accountBytes,
            null, null, item)
        checkError(STRINGS[11], findResultCode)

        val passwordBytes = password.toByteArray(UTF8)

        // create or update the item
        if (item.value == null) {
            val errCode = library.SecKeychainAddGenericPassword(
                null,
                serviceBytes.size, serviceBytes,
                accountBytes.size, accountBytes,
                passwordBytes.size, passwordBytes);
            // A newly added item receives the password directly in this call.
            checkError(STRINGS[3], errCode)
        }
        if (item.value != null || productName != null) {
            val attribute = SecKeychainAttribute()
            // Packs four ASCII codes big-endian into one Int: 0x61, 0x63, 0x63, 0x74 give
            // 0x61636374.
            attribute.tag = ('a'.code shl 24) or ('c'.code shl 16) or ('c'.code shl 8) or 't'.code // SecKeychain Attr Account
            attribute.length = accountBytes.size
            // An empty account leaves data unset, with length 0.
            if (accountBytes.isNotEmpty()) {
                // Native memory holds a copy of the account bytes that the attribute's data
                // pointer refers to.
                val memory: Memory = Memory(accountBytes.size.toLong())
                memory.write(0, accountBytes, 0, accountBytes.size)
                attribute.data = memory
            }

            val attributeList = SecKeychainAttributeList()
            attributeList.count = 1

            // write() copies the structure's fields into native memory; its pointer is taken only
            // after that, so the native side sees the current values.
            attribute.write()
            attributeList.attr = attribute.getPointer()

            // One call sets the account attribute and replaces the password bytes of the found
            // item.
            val rc = library.SecKeychainItemModifyContent(item.value, attributeList, passwordBytes.size, passwordBytes)
            checkError(STRINGS[6], rc)
            // Releases the item reference obtained by the search.
            library.CFRelease(item.value)
        }

        // fill password with zeros
        passwordBytes.fill(0)

        // In non-modern mode, the shared application name in SecretServiceBackend is overwritten
        // after each store.
        if (!BaseSetting.isModern()) {
            SecretServiceBackend.setApplicationName("")
        }
    }

    companion object {
        private val UTF8 = Charsets.UTF_8

        /**
         * These are Security framework status codes, compared directly against return values.
         */
        private val userCanceled = -128
        private val errSecSuccess = 0
        private val errSecItemNotFound = -25300
        private val errSecAuthFailed = -25293

        // Messages and names are stored encoded and decoded once when the class is loaded.
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Decodes two passes, each with its own data, key and first chunk length. Within a pass,
         * the character after each chunk gives the next chunk's length. Results fill the 18 slots
         * in order.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 33
            var offset = -1
            var key = 55
            var secondPart = false
            while (true) {
                // Offset starts at -1, so the first chunk begins at index 0; later increments step
                // past the length character.
                offset++
                val decoded = decode(key, unmask(data.substring(offset, offset + chunk)))
                result[count++] = decoded
                offset += chunk
                if (offset < length) {
                    // The code of this character becomes the length of the following chunk.
                    chunk = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second pass restarts offset and length and uses a new key and first chunk
                // length.
                data = ""
                length = data.length
                chunk = 7
                offset = -1
                key = 40
                secondPart = true
            }
            // The cast holds only if every slot was filled by the two passes.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only single-character chunks get an extra XOR with 3; longer ones pass through
         * unchanged.
         */
        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask picked by index mod 7; index 8 uses mask
         * 120, and with key 55 that gives 55 xor 120 = 79.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 28
                    1 -> 120
                    2 -> 79
                    3 -> 91
                    4 -> 124
                    5 -> 63
                    else -> 3
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern() returns the pooled instance, so equal texts share one String object.
            return String(chars).intern()
        }
    }
}
