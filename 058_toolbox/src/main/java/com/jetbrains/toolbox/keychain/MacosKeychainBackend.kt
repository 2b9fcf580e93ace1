/*
 * Reads, writes and deletes generic passwords in the macOS keychain through JNA calls declared by
 * MacOsKeychainLibrary. The library is loaded once per instance; if loading throws, the error is
 * logged and an inline implementation is used whose calls return non-zero statuses, null or zero,
 * so lookups end with null. lookupPassword and storePassword encode service and account as UTF-8
 * and pass most statuses through describeUnlessIgnorable. That helper builds an error message from
 * the system's description of the status and returns the status unchanged, so it can be chained
 * onto each native call.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Guard
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.a.W7

class MacosKeychainBackend : KeychainBackend {
    /**
     * Catches Throwable, not only link errors, so a library that cannot be loaded never stops
     * construction.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load(
            /* name = */ strings[15],
            /* interfaceClass = */ MacOsKeychainLibrary::class.java,
        )
    } catch (t: Throwable) {
        W7.i.d(t, strings[3])

        // Stand-in used when the native library cannot be loaded; every call fails.
        object : MacOsKeychainLibrary {
            override fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: IntArray?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?,
            ): Int {
                // A non-zero status that leaves passwordData unset, so lookupPassword returns
                // null.
                return -4
            }

            override fun SecKeychainAddGenericPassword(
                keychain: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: Int,
                passwordData: ByteArray?,
                itemRef: Pointer?,
            ): Int {
                return -4
            }

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?,
            ): Int {
                return -4
            }

            override fun SecKeychainItemDelete(itemRef: Pointer): Int {
                return -4
            }

            // Returning null makes describeUnlessIgnorable append the numeric status instead of a
            // text.
            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
                return null
            }

            override fun CFStringGetLength(theString: Pointer): Long {
                return 0L
            }

            override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
                return 0.toChar()
            }

            override fun CFRelease(cf: Pointer) { }

            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) { }
        }
    }

    /**
     * Depends only on the platform, not on whether the native library loaded.
     */
    override fun isAvailable(): Boolean {
        return PlatformInfo.isMac
    }

    /**
     * Statuses -128 and -25293 give null directly; for a missing item, status -25300 leaves
     * passwordData unset, so the result is also null.
     */
    override fun lookupPassword(service: String, account: String): String? {
        val debugFlag = Debug.isDebug()
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        // One-element out-parameter that receives the password's byte length.
        val passwordLength = IntArray(1)
        val passwordData = PointerByReference()
        val itemRef = PointerByReference()

        val status = library.SecKeychainFindGenericPassword(
            /* keychainOrArray = */ null,
            /* serviceNameLength = */ serviceBytes.size,
            /* serviceName = */ serviceBytes,
            /* accountNameLength = */ accountBytes.size,
            /* accountName = */ accountBytes,
            /* passwordLength = */ passwordLength,
            /* passwordData = */ passwordData,
            /* itemRef = */ itemRef,
        )
            .describeUnlessIgnorable(strings[1])

        if (status == -128 || status == -25293) {
            return null
        }

        return passwordData.value?.let { data ->
            val length = passwordLength[0]
            // Copies the bytes onto the JVM heap before the native buffer is freed two lines
            // below; reading after the free would touch released memory.
            val raw = data.getByteArray(0, length)
            val result = String(raw, Charsets.UTF_8)
            library.SecKeychainItemFreeContent(/* attrList = */ null, data)
            if (debugFlag != 0) Guard.check(IntArray(5))
            return result
        }
    }

    /**
     * An empty password means delete: the item is found by service and account and removed if
     * present. Otherwise an existing item gets new content, or a new item is added.
     */
    override fun storePassword(service: String, account: String, password: String) {
        val debugFlag = Debug.isDebug()
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)

        if (password.isEmpty()) {
            val itemRef = PointerByReference()
            // Only the item reference is requested; null length and data arguments mean no
            // password bytes are copied out.
            val status = library.SecKeychainFindGenericPassword(
                /* keychainOrArray = */ null,
                /* serviceNameLength = */ serviceBytes.size,
                /* serviceName = */ serviceBytes,
                /* accountNameLength = */ accountBytes.size,
                /* accountName = */ accountBytes,
                /* passwordLength = */ null,
                /* passwordData = */ null,
                /* itemRef = */ itemRef,
            )

            // Nothing to delete when status is -25300 (item not found) or -67701.
            if (status == -25300 || status == -67701) {
                return
            }

            status.describeUnlessIgnorable(strings[12])

            itemRef.value?.let { item ->
                library.SecKeychainItemDelete(item)
                    .describeUnlessIgnorable(strings[10])
                // Releases the reference returned through itemRef; the deletion does not free it.
                library.CFRelease(item)
            }

            return
        }

        val existingItemRef = PointerByReference()
        // Decides between add and modify; a not-found status (-25300) is passed through without a
        // message.
        library.SecKeychainFindGenericPassword(
            /* keychainOrArray = */ null,
            /* serviceNameLength = */ serviceBytes.size,
            /* serviceName = */ serviceBytes,
            /* accountNameLength = */ accountBytes.size,
            /* accountName = */ accountBytes,
            /* passwordLength = */ null,
            /* passwordData = */ null,
            /* itemRef = */ existingItemRef,
        )
            .describeUnlessIgnorable(strings[16])

        val passwordBytes = password.toByteArray(Charsets.UTF_8)

        // With no existing item, a new one is added, and when debugFlag is 0 the method zeroes the
        // password bytes and returns before the modify step.
        if (existingItemRef.value == null) {
            library.SecKeychainAddGenericPassword(
                /* keychain = */ null,
                /* serviceNameLength = */ serviceBytes.size,
                /* serviceName = */ serviceBytes,
                /* accountNameLength = */ accountBytes.size,
                /* accountName = */ accountBytes,
                /* passwordLength = */ passwordBytes.size,
                /* passwordData = */ passwordBytes,
            )
                .describeUnlessIgnorable(strings[0])

            if (debugFlag == 0) {
                // Overwrites the plaintext copy so it does not linger in the heap.
                passwordBytes.fill(0)
                return
            }
        }

        // A one-entry attribute list sets the account attribute together with the new password
        // data.
        val attribute = SecKeychainAttribute().apply {
            // four-character tag 'acct'
            tag = 1633903476
            length = accountBytes.size
        }

        // An empty account leaves data unset and sends length 0.
        if (accountBytes.isNotEmpty()) {
            val nativeData = Memory(accountBytes.size.toLong())
            nativeData.write(0, accountBytes, 0, accountBytes.size)
            attribute.data = nativeData
        }

        val attributeList = SecKeychainAttributeList().apply { count = 1 }

        // write() copies the Kotlin fields into the structure's native memory so attribute.pointer
        // refers to the current tag, length and data.
        attribute.write()
        attributeList.attr = attribute.pointer

        // Replaces the item's password with passwordBytes.size bytes and applies the account
        // attribute.
        library.SecKeychainItemModifyContent(
            /* itemRef = */ existingItemRef.value,
            /* attrList = */ attributeList,
            /* length = */ passwordBytes.size,
            /* data = */ passwordBytes,
        )
            .describeUnlessIgnorable(strings[8])

        // Frees the reference from the lookup above, after the modify call has used it.
        library.CFRelease(existingItemRef.value)
        passwordBytes.fill(0)
    }

    /**
     * Statuses 0 and -25300 return at once. Otherwise the message is the prefix, strings[14], then
     * either the number or the system text followed by strings[17], the number and ')'. For
     * example, status -25299 with a description gives prefix, strings[14], text, strings[17],
     * "-25299)".
     */
    private fun Int.describeUnlessIgnorable(prefix: String): Int {
        val debugLevel = Debug.debugLevel()

        if (this == 0 || this == -25300) return this

        val describedError = library.SecCopyErrorMessageString(/* status = */ this, /* reserved = */ null)
        val message = StringBuilder(prefix).append(strings[14])

        if (describedError == null) {
            message.append(this)
            if (debugLevel != 0) return this
        }

        describedError?.let { cfString ->
            val length = library.CFStringGetLength(cfString)
            val chars = CharArray(length.toInt())

            for (index in chars.indices) {
                chars[index] = library.CFStringGetCharacterAtIndex(cfString, index.toLong())
                if (debugLevel == 0) break
            }

            // The description was obtained through a Copy function, so the caller owns it and must
            // release it once the characters are read.
            library.CFRelease(cfString)
            message.append(chars).append(strings[17]).append(this).append(')')
        }

        return this
    }

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        /**
         * Splits the encoded text into chunks, each preceded by a character that gives the next
         * chunk's length. Each chunk is decoded with key 72. A second pass uses key 57 and sets
         * lastPart, so it returns once its text is used up.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(18)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = '\n'.code
            var offset = -1
            var key = 72
            var lastPart = false
            while (true) {
                offset++
                decoded[count++] = decode(key, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < encodedLength) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastPart) {
                    @Suppress("UNCHECKED_CAST")
                    return decoded as Array<String>
                }
                encoded = ""
                encodedLength = "".length
                chunkLength = '\u000f'.code
                offset = -1
                key = 57
                lastPart = true
            }
        }

        /**
         * Only single-character chunks change, xored with 0x52; longer chunks pass through as they
         * are.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a salt chosen by index mod 7, and the result is
         * interned. For example, index 8 gives 8 % 7 = 1, so salt 124 is used, and with key 72 the
         * mask is 72 xor 124 = 52.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 34
                    1 -> 124
                    2 -> 62
                    3 -> 109
                    4 -> 16
                    5 -> 20
                    else -> 82
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
