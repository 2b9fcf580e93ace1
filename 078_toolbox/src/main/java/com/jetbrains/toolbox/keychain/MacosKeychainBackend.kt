/*
 * Reads, writes and deletes generic passwords in the macOS Keychain through a JNA binding, and
 * falls back to a stub binding whose calls fail when the native library cannot be loaded.
 * readPassword and writePassword each look up the item by service and account bytes, then copy,
 * add, modify or delete it. Native statuses pass through logError, which hands back the status
 * unchanged and builds descriptive text from the system's error string. All message texts come
 * from a shared strings table that the companion object fills once, before any instance exists.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Item
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.a.W7

/**
 * Stores credentials in the OS store (Keychain for macOS).
 */
class MacosKeychainBackend : CredentialStore {
    /**
     * Loaded once per instance, with the library name taken from strings[14]; any Throwable during
     * loading, not only a missing library, selects the stub below.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load(strings[14], MacOsKeychainLibrary::class.java)
    } catch (error: Throwable) {
        W7.i.d(error, strings[0])

        // fallback that fails every call when the native library cannot be loaded
        object : MacOsKeychainLibrary {
            // Each status-returning stub method returns a non-zero code, lookups yield null or
            // zero, and the free and release methods do nothing, so callers take their failure or
            // not-found branches.
            override fun SecKeychainAddGenericPassword(
                keychain: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: Int,
                passwordData: ByteArray?,
                itemRef: Pointer?
            ): Int = -4

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?
            ): Int = -4

            override fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: IntArray?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?
            ): Int = -4

            override fun SecKeychainItemDelete(itemRef: Pointer): Int = -4
            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null
            override fun CFStringGetLength(theString: Pointer): Long = 0
            override fun CFStringGetCharacterAtIndex(
                theString: Pointer,
                idx: Long
            ): Char = 0.toChar()

            override fun CFRelease(cf: Pointer) {}
            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}
        }
    }

    /**
     * Checks only the platform, so it can return true even when the stub binding is in use.
     */
    override fun isAvailable(): Boolean = PlatformInfo.instance.isMac

    /**
     * Read a password from the Keychain.
     *
     * @param service the logical name of the service
     * @param account the username associated with the password
     * @return the password string or null if it could not be read
     */
    override fun readPassword(service: String, account: String): String? {
        val isSeeded = SeedFlags.getCallSeed()

        val accountBytes = account.toByteArray(Charsets.UTF_8)
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val passwordLength = IntArray(1)
        val passwordDataRef = PointerByReference()
        val itemRef = PointerByReference()

        // logError returns the status it is given, which lets it wrap the native call inline while
        // result still holds the raw code.
        val result = logError(
            strings[13],
            library.SecKeychainFindGenericPassword(
                null, // default keychain
                service.length,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                passwordLength,
                passwordDataRef,
                itemRef
            )
        )

        // userCanceledErr / errSecAuthFailed
        if (result == -128 || result == -25293) {
            // Any other non-zero status falls through to the data pointer check below, which
            // returns null when nothing was found.
            return null
        }

        val ptr = passwordDataRef.value ?: return null

        // Copies exactly the reported number of bytes: a reported length of 6 gives 6 bytes,
        // decoded as UTF-8.
        val s = String(ptr.getByteArray(0, passwordLength[0]), Charsets.UTF_8)
        // The buffer belongs to the Keychain, so it is freed only after its bytes have been copied
        // into s.
        library.SecKeychainItemFreeContent(null, ptr)
        // Runs only when the call seed is non-zero, passing a new zeroed five-element array.
        if (isSeeded != 0) {
            Item.setCachedInts(IntArray(5))
        }

        return s
    }

    /**
     * Save or overwrite a password in the Keychain.
     *
     * @param service the logical name of the service
     * @param account the username associated with the password
     * @param password the password to save, or an empty string to delete it
     */
    override fun writePassword(service: String, account: String, password: String) {
        val isSeeded = SeedFlags.getCallSeed()

        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)

        // An empty password takes the delete path and never adds or modifies an item.
        if (password.isEmpty()) {
            val itemRef = PointerByReference()
            // Null length and data arguments make the lookup return only the item reference, not
            // the password.
            val result = library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                null,
                null,
                itemRef
            )

            // skip on errSecItemNotFound (-25300) or -67701
            if (result != -25300 && result != -67701) {
                // A status of 0 also reaches here, but logError ignores 0, so only real failures
                // produce message text.
                logError(strings[3], result)
                itemRef.value?.let{
                    logError(strings[5], library.SecKeychainItemDelete(it))
                    // Releases the reference that the lookup returned, after the delete call has
                    // used it.
                    library.CFRelease(it)
                }
            }

            return
        }

        val itemRef = PointerByReference()

        // The status is only passed to logError; whether to add or modify depends solely on
        // whether itemRef received a value.
        logError(
            strings[9],
            library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                null,
                null,
                itemRef
            )
        )

        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val item = itemRef.value

        // no existing item: add a new one
        if (item == null) {
            logError(
                strings[1],
                library.SecKeychainAddGenericPassword(
                    null,
                    serviceBytes.size,
                    serviceBytes,
                    accountBytes.size,
                    accountBytes,
                    passwordBytes.size,
                    passwordBytes
                )
            )

            // When the seed is zero, a new item is complete after the add, so the bytes are wiped
            // and the method returns; otherwise control continues to the modify path.
            if (isSeeded == 0) {
                passwordBytes.fill(0)
                return
            }
        }

        // Builds a one-entry attribute list so that the modify call rewrites both the account
        // attribute and the password data.
        val attrs = SecKeychainAttribute()
        attrs.tag = 0x61636374 // 'acct'
        attrs.length = accountBytes.size


        // JNA's Memory rejects a zero size, so for an empty account the data field is left unset
        // and only the zero length is sent.
        if (accountBytes.isNotEmpty()) {
            val memory = Memory(accountBytes.size.toLong())
            memory.write(0, accountBytes, 0, accountBytes.size)
            attrs.data = memory
        }

        val attributesAttributeList = SecKeychainAttributeList()
        attributesAttributeList.count = 1
        // write() copies the Kotlin field values into the structure's native memory; without it,
        // the pointer stored next would expose stale contents.
        attrs.write()
        attributesAttributeList.attr = attrs.pointer


        logError(
            strings[2],
            library.SecKeychainItemModifyContent(item!!, attributesAttributeList, passwordBytes.size, passwordBytes)
        )

        // Balances the reference from the lookup, then zeroes the local copy of the password
        // bytes.
        library.CFRelease(item)
        passwordBytes.fill(0)
    }

    /**
     * Skips 0 and -25300. For other statuses it builds message + strings[7] + system text +
     * strings[12] + status + ")"; for -25293, for example, it ends with "-25293)".
     */
    private fun logError(message: String, status: Int): Int {
        val isDecoded = SeedFlags.getDecodeSeed()

        if (status != 0 && status != -25300) {
            val resultRef = library.SecCopyErrorMessageString(status, null)
            val logMessageBuilder = StringBuilder(message).append(strings[7])

            if (resultRef == null) {
                logMessageBuilder.append(status)
                if (isDecoded != 0) {
                    return status
                }
            }

            // CFString contents are read one UTF-16 unit at a time by index into a buffer sized to
            // the reported length.
            val len = library.CFStringGetLength(resultRef!!)
            val chars = CharArray(len.toInt())
            for (i in chars.indices) {
                chars[i] = library.CFStringGetCharacterAtIndex(resultRef, i.toLong())
                if (isDecoded == 0) {
                    break
                }
            }

            // The string came from a Copy function, so under the Core Foundation ownership rule
            // the caller must release it.
            library.CFRelease(resultRef)
            logMessageBuilder.append(chars).append(strings[12]).append(status).append(')')
            return status
        }

        return status
    }

    companion object {
        /**
         * Indexed by position; the order of the setStrings calls below fixes which index holds
         * which text.
         */
        private var strings: Array<String> = arrayOf()

        init {
            val strings = mutableListOf<String>()

            // Copies the chunk, and XORs the character of a one-character chunk with 0x5D once
            // more.
            fun toXorChars(s: String): CharArray {
                return s.toCharArray().also { array ->
                    if (array.size < 2) {
                        array[0] = (array[0].code xor 0x5D).toChar()
                    }
                }
            }

            // XORs each character in place with key xor a value chosen by index mod 7; for index 8
            // with key 9, that is 8 % 7 = 1, so 9 xor 18 = 27.
            fun decodeString(i: Int, chars: CharArray): String {
                chars.forEachIndexed { index, c ->
                    chars[index] = (c.code xor (i xor when (index % 7) {
                        0 -> 101
                        1 -> 18
                        2 -> 82
                        3 -> 77
                        4 -> 12
                        5 -> 78
                        else -> 93
                    })).toChar()
                }

                return String(chars).intern()
            }

            // each chunk after the first is prefixed by its length
            fun setStrings(encoded: String, firstLength: Int, key: Int) {
                // The first chunk's length is given. After it, the code of the next character
                // gives the following chunk's length: a character with code 5 means the next 5
                // characters form one entry.
                var length = firstLength
                var start = 0

                while (true) {
                    strings.add(decodeString(key, toXorChars(encoded.substring(start, start + length))))
                    start += length
                    if (start >= encoded.length) {
                        break
                    }
                    length = encoded[start].code
                    start++
                }
            }

            // The two blocks are decoded with keys 9 and 102 in this order, so entries from the
            // first block take the lower indices.
            setStrings("", 33, 9)
            setStrings("", 8, 102)

            this.strings = strings.toTypedArray()
        }
    }
}
