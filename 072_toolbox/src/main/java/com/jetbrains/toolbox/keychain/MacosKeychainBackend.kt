/*
 * Stores, reads and deletes generic passwords in the macOS Keychain through JNA bindings, keyed by
 * a service name and an account name. The native library is loaded once per instance. If loading
 * throws, a stub answers every Keychain call with status -4 and returns null or zero from the
 * CoreFoundation helpers, so callers see error statuses instead of exceptions. getPassword and
 * setPassword both start with SecKeychainFindGenericPassword and pass statuses through
 * describeError, which hands each status back unchanged. Literal texts come from a string table
 * built once in the companion object.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.FlowState
import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.a.W9

/** Backend using JNA to call macOS Keychain. */
internal class MacosKeychainBackend : KeychainBackend {
    /**
     * Resolved when the backend is constructed; catching Throwable means construction does not
     * fail when the native library cannot be loaded.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load(strings[17], MacOsKeychainLibrary::class.java)
    } catch (e: Throwable) {
        W9.i.d(e, strings[4])

        // The stub keeps the same call sequence working: finds leave every holder empty, so
        // callers take their not-found paths.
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
            ) = -4 /* errSecUnimplemented */

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?
            ) = -4 /* errSecUnimplemented */

            override fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray?,
                passwordLength: IntArray?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?
            ) = -4 /* errSecUnimplemented */

            override fun SecKeychainItemDelete(itemRef: Pointer) = -4 /* errSecUnimplemented */

            // Returning null sends describeError down its null-message branch.
            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

            override fun CFStringGetLength(theString: Pointer): Long {
                return 0
            }

            override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = 0.toChar()

            override fun CFRelease(cf: Pointer) {

            }

            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {

            }
        }
    }

    /**
     * Only the OS check decides availability; a stubbed library still counts as available on a Mac
     * and its calls just return -4.
     */
    override fun isAvailable(): Boolean {
        return SystemInfo.isMac
    }

    override fun getPassword(service: String, account: String): String? {
        val applicationName = SecretServiceBackend.applicationName
        val encodedAccount = account.toByteArray()
        //the C API will fill this passwordLengthHolder with the password length return by SecKeychainFindGenericPassword function
        val passwordLengthHolder = IntArray(1)
        //the C API  will fill this passwordDataHolder with the password data returned by SecKeychainFindGenericPassword function
        val passwordDataHolder = PointerByReference()
        //the C API will fill this itemRefHolder with the macOS Keychain item data returned by SecKeychainFindGenericPassword function
        val itemRefHolder = PointerByReference()

        // describeError returns the raw status, so the checks below compare Keychain codes
        // directly.
        val statusCode = describeError(
            strings[6],
            library.SecKeychainFindGenericPassword(
                null,
                service.length,
                service.toByteArray(),
                encodedAccount.size,
                encodedAccount,
                passwordLengthHolder,
                passwordDataHolder,
                itemRefHolder
            )
        )

        // A cancelled prompt or failed authorisation is reported as no password rather than as an
        // error.
        if (statusCode == -128 /* errSecUserCanceled */ || statusCode == -25293 /* errSecAuthFailed */) {
            return null
        }

        // When the item is missing or another failure leaves the holder unset, the method returns
        // null and there is no native buffer to free.
        val password = passwordDataHolder.value ?: return null

        // Only the reported length is copied; for example, a length of 8 copies bytes 0 to 7 of
        // the native buffer.
        val rawBytes = password.getByteArray(0, passwordLengthHolder[0])
        // Decoded as UTF-8, the same encoding toByteArray() uses when setPassword stores the
        // bytes.
        val retValue = String(rawBytes)

        // The buffer belongs to the Keychain call and is handed back with
        // SecKeychainItemFreeContent once its bytes are copied.
        library.SecKeychainItemFreeContent(null, password)

        if (applicationName == null) {
            FlowState.update(IntArray(1))
        }

        return retValue
    }

    /**
     * Prefixes the Keychain message for status with operation and a separator from the table, and
     * returns status unchanged on every path, so native calls can be wrapped inline.
     */
    private fun describeError(operation: String, status: Int): Int {
        val applicationName = SecretServiceBackend.applicationName
        //short-circuit without creating unncessary CFString
        if (status == 0 /* errSecSuccess */ || status == -25300 /* errSecItemNotFound */) {
            return status
        }

        // The returned CFString belongs to the caller and is released with CFRelease once its
        // characters are read.
        val errorMessage = library.SecCopyErrorMessageString(status, null)
        val b = StringBuilder(operation).append(strings[12])
        if (errorMessage == null) {
            b.append(status)
            if (applicationName != null) {
                return status
            }
        }

        // Sized by the CFString length in UTF-16 units; characters are then copied one index at a
        // time.
        val msg = CharArray(library.CFStringGetLength(errorMessage!!).toInt())

        for (x in msg.indices) {
            msg[x] = library.CFStringGetCharacterAtIndex(errorMessage, x.toLong())
            if (applicationName == null) {
                break
            }
        }

        library.CFRelease(errorMessage)
        b.append(msg)
            .append(strings[7])
            .append(status)
            .append(')')

        return status
    }

    /**
     * An empty password means delete. Otherwise the existing item is updated, or a new one is
     * added when the lookup finds none.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val service2 = service
        val applicationName = SecretServiceBackend.applicationName
        val encodedService = service2.toByteArray()
        val encodedAccount = account.toByteArray()

        // Only the item reference is requested here, so no password buffer has to be freed.
        if (password.isEmpty()) {
            val itemRefHolder = PointerByReference()

            val errorCode = library.SecKeychainFindGenericPassword(
                null,
                encodedService.size,
                encodedService,
                encodedAccount.size,
                encodedAccount,
                null,
                null,
                itemRefHolder
            )

            // There is nothing to delete: a missing item or an invalid record ends the call
            // quietly.
            if (errorCode == -25300 /* errSecItemNotFound */ || errorCode == -67701 /* errSecInvalidRecord */) {
                return
            }

            describeError(strings[13], errorCode)

            // Deletion runs only when the lookup actually produced an item reference.
            val itemRef = itemRefHolder.value ?: return

            // The reference is released after the delete, whatever status the delete returned.
            describeError(strings[11], library.SecKeychainItemDelete(itemRef))
            library.CFRelease(itemRef)
            return
        }

        val attributeList = null

        val passwordDataHolder = null

        //the C API will fill this itemRefHolder with the macOS Keychain item data returned by SecKeychainFindGenericPassword
        val itemRefHolder = PointerByReference()

        // Neither length nor data is requested; the filled item reference alone decides between
        // adding and modifying.
        describeError(
            strings[15],
            library.SecKeychainFindGenericPassword(
                attributeList,
                encodedService.size,
                encodedService,
                encodedAccount.size,
                encodedAccount,
                passwordDataHolder,
                null,
                itemRefHolder
            )
        )

        // These bytes are zeroed with fill(0) after use, so the plaintext copy does not stay in
        // this array.
        val passwordValue = password.toByteArray()

        val foundItemRef = itemRefHolder.value
        // No existing item: service, account and password are written in a single add call.
        if (foundItemRef == null) {
            describeError(
                strings[16],
                library.SecKeychainAddGenericPassword(
                    null,
                    encodedService.size,
                    encodedService,
                    encodedAccount.size,
                    encodedAccount,
                    passwordValue.size,
                    passwordValue
                )
            )

            if (applicationName != null) {
                passwordValue.fill(0)
                return
            }
        }

        // The attribute points at account bytes in JNA Memory, which must stay reachable until the
        // modify call returns.
        val attribute = SecKeychainAttribute()
        attribute.tag = 0x61636374 /* kSecAccountItemAttr */

        attribute.length = encodedAccount.size
        // For an empty account no native buffer is allocated, and the attribute keeps length 0
        // with no data.
        if (encodedAccount.isNotEmpty()) {
            val attributeMemory = Memory(encodedAccount.size.toLong())
            attributeMemory.write(0, encodedAccount, 0, encodedAccount.size)
            attribute.data = attributeMemory
        }

        val attributes = SecKeychainAttributeList()
        attributes.count = 1
        // write() copies the Kotlin fields into the structure's native memory before its pointer
        // is handed to the list.
        attribute.write()
        //the list holds the single account attribute
        attributes.attr = attribute.pointer
        describeError(
            strings[5],
            library.SecKeychainItemModifyContent(foundItemRef!!, attributes, passwordValue.size, passwordValue)
        )
        // The found item reference is released once the modification call has returned.
        library.CFRelease(foundItemRef!!)

        passwordValue.fill(0)
    }

    /**
     * The table is filled when the class initialises, before any instance code reads strings.
     */
    companion object {
        private val strings: Array<String>

        init {
            // A capacity of 18 covers indices 0 to 17, which the class reads.
            val decoded = ArrayList<String>(18)
            unpackStrings("", ',', 10, decoded)
            unpackStrings("", '\n', 59, decoded)
            strings = decoded.toTypedArray()
        }

        /** Splits [packed] into length-prefixed segments (the first length is [firstLength]) and decodes each with [key]. */
        private fun unpackStrings(packed: String, firstLength: Char, key: Int, into: MutableList<String>) {
            // Each segment after the first is preceded by one char holding its length. The first
            // length is the code of firstLength: ',' gives 44 and '\n' gives 10. The loop stops
            // once start reaches the end.
            var length = firstLength.code
            var start = 0
            while (true) {
                into.add(decryptString(key, prepareChars(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) {
                    return
                }
                length = packed[start].code
                start++
            }
        }

        /**
         * Only a one-char segment gets an extra XOR with 0x3d before the shared decoding step.
         */
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key combined with a mask chosen by position modulo 7, so index 7
         * reuses index 0's mask. Interning lets equal results share one instance.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 36
                    2 -> 123
                    3 -> 91
                    4 -> 13
                    5 -> 43
                    else -> 61
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
