/*
 * Stores and looks up generic passwords in the macOS keychain through JNA bindings, keyed by a
 * service and account pair. The constructor loads the native library once. If loading fails, it
 * falls back to a stub that answers the security calls with an unimplemented status, so later
 * calls find and store nothing instead of failing. Both lookup and store start with
 * SecKeychainFindGenericPassword; store then deletes, adds or modifies the found item. Statuses
 * pass through checkError, which builds a message from the CoreFoundation error text and returns
 * the status unchanged.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Settings
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

/**
 * A [KeychainBackend] implementation using the macos keychain services to store the passwords in.
 */
internal class MacosKeychainBackend : KeychainBackend {
    /**
     * Either the loaded native binding or the stub from the init block; every keychain call below
     * goes through it.
     */
    private val library: MacOsKeychainLibrary

    init {
        // Any Throwable from loading is logged and replaced by the stub, so constructing the
        // backend does not throw on hosts without the library.
        library = try {
            Native.load(strings[6], MacOsKeychainLibrary::class.java)
        } catch (t: Throwable) {
            Logger.error(t, strings[13])
            // Traced with the stub: lookupPassword gets -4, which is neither a cancel nor an auth
            // failure, and passwordData stays null, so it returns null. storePassword finds no
            // item, and its add also returns -4.
            object : MacOsKeychainLibrary {
                override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?) = null

                override fun SecKeychainFindGenericPassword(
                    keychainOrArray: Pointer?,
                    serviceNameLength: Int,
                    serviceName: ByteArray,
                    accountNameLength: Int,
                    accountName: ByteArray?,
                    passwordLength: IntArray?,
                    passwordData: PointerByReference?,
                    itemRef: PointerByReference?
                ) = ERR_SEC_UNIMPLEMENTED

                override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long) = ch0

                override fun CFRelease(cf: Pointer) {}

                override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}

                override fun SecKeychainAddGenericPassword(
                    keychain: Pointer?,
                    serviceNameLength: Int,
                    serviceName: ByteArray,
                    accountNameLength: Int,
                    accountName: ByteArray?,
                    passwordLength: Int,
                    passwordData: ByteArray?,
                    itemRef: Pointer?
                ) = ERR_SEC_UNIMPLEMENTED

                override fun SecKeychainItemDelete(itemRef: Pointer) = ERR_SEC_UNIMPLEMENTED

                override fun CFStringGetLength(theString: Pointer) = 0L

                override fun SecKeychainItemModifyContent(
                    itemRef: Pointer,
                    attrList: Any?,
                    length: Int,
                    data: ByteArray?
                ) = ERR_SEC_UNIMPLEMENTED
            }
        }
    }

    /**
     * Depends only on the OS check, not on whether the native load succeeded.
     */
    override fun isAvailable() = Settings.isMacos()

    override fun lookupPassword(service: String, account: String): String? {
        val keychainOrArray: Pointer? = null
        val serviceNameLength = service.length
        val serviceName = service.toByteArray()
        val accountNameLength = account.toByteArray().size
        val accountName = account.toByteArray()
        val passwordLength = intArrayOf(0)
        val passwordData = PointerByReference()
        val itemRef = PointerByReference()

        val status =
            library.SecKeychainFindGenericPassword(
                keychainOrArray,
                serviceNameLength,
                serviceName,
                accountNameLength,
                accountName,
                passwordLength,
                passwordData,
                itemRef
            ).checkError(
                strings[9]
            )

        // A user cancel or an authentication failure is reported to the caller as a missing
        // password.
        if (status == ERR_SEC_USER_CANCELED || status == ERR_SEC_AUTH_FAILED) {
            return null
        }

        // When no item matches, the call leaves passwordData null, which ends up here as null.
        val itemData = passwordData.value ?: return null
        // passwordLength[0] was filled in by the native call. The bytes are copied into the JVM
        // before the free below, because reading after the free would touch released memory.
        val data = itemData.getByteArray(0, passwordLength[0])
        val password = String(data, charset = Charsets.UTF_8)
        library.SecKeychainItemFreeContent(null, itemData)
        return password
    }

    /**
     * apply returns the receiver, so the status flows through unchanged. Success and
     * item-not-found are not treated as errors, which lets callers test not-found themselves.
     */
    private fun Int.checkError(message: String) = apply {
        if (this == ERR_SEC_SUCCESS || this == ERR_SEC_ITEM_NOT_FOUND)
            return@apply

        val errorPointer = library.SecCopyErrorMessageString(this, null)

        val stringBuilder = StringBuilder(message).append(strings[2])

        if (errorPointer != null) {
            // The CFString is read one UTF-16 unit at a time up to its reported length.
            val errorLength = (library.CFStringGetLength(errorPointer)).toInt()

            val errorChar = CharArray(errorLength)

            for (i in 0..errorChar.size - 1) {
                errorChar[i] = library.CFStringGetCharacterAtIndex(errorPointer, i.toLong())
            }

            // The error string comes from a Copy call, so it is released once its characters are
            // copied.
            library.CFRelease(errorPointer)
            // The numeric status follows the text and is closed by a parenthesis. Without an error
            // string, only the number is appended.
            stringBuilder.append(String(errorChar)).append(strings[12]).append(this).append(")")
        } else {
            stringBuilder.append(this)
        }
    }

    override fun storePassword(service: String, account: String, password: String) {
        val serviceNameBytes = service.toByteArray()
        val accountNameBytes = account.toByteArray()
        // An empty password means the existing item is deleted rather than stored.
        if (password.isEmpty()) {
            val itemRefRef = PointerByReference()
            val status = library.SecKeychainFindGenericPassword(
                null,
                serviceNameBytes.size,
                serviceNameBytes,
                accountNameBytes.size,
                accountNameBytes,
                null,
                null,
                itemRefRef
            )

            // Both statuses are treated as nothing to delete.
            if (status == ERR_SEC_ITEM_NOT_FOUND || status == -67701) {
                return
            }

            status.checkError(strings[4])

            val itemRef: Pointer? = itemRefRef.value
            if (itemRef != null) {
                // The item reference returned by the find is released after the delete.
                library.SecKeychainItemDelete(itemRef).checkError(strings[17])
                library.CFRelease(itemRef)
            }
            return
        }

        val itemRefRef = PointerByReference()
        // Null length and data arguments ask only for the item reference, so no password content
        // is copied out.
        var status = library.SecKeychainFindGenericPassword(
            null,
            serviceNameBytes.size,
            serviceNameBytes,
            accountNameBytes.size,
            accountNameBytes,
            null,
            null,
            itemRefRef
        )
        status.checkError(strings[5])

        val passwordBytes = password.toByteArray()
        val itemRef: Pointer? = itemRefRef.value
        // Without an existing item a new one is added; otherwise the found item is modified in
        // place, so there is still one item per service and account.
        if (itemRef == null) {
            status = library.SecKeychainAddGenericPassword(
                null,
                serviceNameBytes.size,
                serviceNameBytes,
                accountNameBytes.size,
                accountNameBytes,
                passwordBytes.size,
                passwordBytes
            )
            status.checkError(strings[15])
        } else {
            // A single attribute sets the field with this tag to the account bytes.
            val attribute = SecKeychainAttribute()
            attribute.tag = 0x61636374
            attribute.length = accountNameBytes.size

            // For an empty account, data stays unset and length is 0.
            if (!accountNameBytes.isEmpty()) {
                val attrData = Memory(accountNameBytes.size.toLong())
                attrData.write(0, accountNameBytes, 0, accountNameBytes.size)
                attribute.data = attrData
            }

            val attrList = SecKeychainAttributeList()
            attrList.count = 1

            // write() copies the Structure fields into native memory, so attribute.pointer refers
            // to populated memory before the list is passed to the native call.
            attribute.write()
            attrList.attr = attribute.pointer

            status = library.SecKeychainItemModifyContent(itemRef, attrList, passwordBytes.size, passwordBytes)
            status.checkError(strings[10])
            library.CFRelease(itemRef)
        }
        // Zeroes the JVM byte copy of the password once the native calls are done.
        passwordBytes.fill(0)
    }

    companion object {
        /**
         * Keychain status codes that lookupPassword, storePassword and checkError compare against.
         */
        private const val ERR_SEC_SUCCESS = 0
        private const val ERR_SEC_UNIMPLEMENTED = -4
        private const val ERR_SEC_USER_CANCELED = -128
        private const val ERR_SEC_AUTH_FAILED = -25293
        private const val ERR_SEC_ITEM_NOT_FOUND = -25300

        /**
         * Character returned by the stub's CFStringGetCharacterAtIndex.
         */
        private val ch0 = 0.toChar()

        /**
         * Built once when the companion initialises, then indexed directly for log texts and the
         * library name.
         */
        private val strings: Array<String> = decodeStrings()

        // Each masked block is a run of chunks; every chunk after the first is prefixed by its length
        private fun decodeStrings(): Array<String> {
            // The slots are filled in order across both blocks, one per chunk.
            val table = arrayOfNulls<String>(18)
            var index = 0
            for ((blob, firstLength, key) in listOf(Triple("", 8, 102), Triple("", 7, 53))) {
                // Offset starts at -1 so the first increment lands on 0. For example, with a first
                // length of 8 the chunk spans [0,8), the next length is read at 8, and the next
                // chunk starts at 9.
                var chunkLength = firstLength
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = unmask(key, toChars(blob.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= blob.length) break
                    chunkLength = blob[offset].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x32 before unmask; longer chunks pass
         * through as they are.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by position modulo 7.
         * The result is interned, so equal texts share one instance.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 3
                    2 -> 52
                    3 -> 92
                    4 -> 41
                    5 -> 77
                    else -> 50
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
