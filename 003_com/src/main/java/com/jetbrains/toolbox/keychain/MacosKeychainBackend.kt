package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import kotlin.text.BT
import org.tinylog.a.W7

/**
 * macOS Keychain backend.
 */
class MacosKeychainBackend(): CredentialStore {
    private val library = try {
        // The library name passed to JNA comes from the strings table, which the companion object
        // fills when the class loads.
        Native.load(strings[10], MacOsKeychainLibrary::class.java) as MacOsKeychainLibrary
    } catch (e: Throwable) {
        // Any Throwable is caught, including the link errors JNA raises for a missing library, so
        // building the backend never fails.
        W7.i.d(e, strings[4])
        FallbackLibrary()
    }

    /**
     * True when running on macOS.
     */
    override fun isAvailable(): Boolean = PlatformInfo2.isMac()

    private class FallbackLibrary : MacOsKeychainLibrary {
        override fun SecKeychainFindGenericPassword(
            keychainOrArray: Pointer?,
            serviceNameLength: Int,
            serviceName: ByteArray,
            accountNameLength: Int,
            accountName: ByteArray?,
            passwordLength: IntArray?,
            passwordData: PointerByReference?,
            itemRef: PointerByReference?,
        ): Int = -4

        override fun SecKeychainAddGenericPassword(
            keychain: Pointer?,
            serviceNameLength: Int,
            serviceName: ByteArray,
            accountNameLength: Int,
            accountName: ByteArray?,
            passwordLength: Int,
            passwordData: ByteArray?,
            itemRef: Pointer?,
        ): Int = -4

        override fun SecKeychainItemModifyContent(
            itemRef: Pointer,
            attrList: Any?,
            length: Int,
            data: ByteArray?,
        ): Int = -4

        override fun SecKeychainItemDelete(itemRef: Pointer): Int = -4

        // A null result makes reportError append the bare status code and skip all CFString
        // handling.
        override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

        override fun CFStringGetLength(theString: Pointer): Long = 0L

        override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = 0.toChar()

        // The fallback never hands out native objects, so there is nothing for CFRelease or
        // SecKeychainItemFreeContent to free.
        override fun CFRelease(cf: Pointer) {
            // Nothing to release in the fallback
        }

        override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
            // No direct buffer allocated by the fallback
        }
    }

    /**
     * Looks up a Keychain item by service and account.
     */
    override fun getPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray(BT.a)
        // These act as out-parameters: the native call writes the password length into slot 0 and
        // fills the data and item pointers.
        val passwordLength = IntArray(1)
        val passwordData = PointerByReference()
        val itemRef = PointerByReference()

        val code = reportError(
            strings[11],
            library.SecKeychainFindGenericPassword(
                keychainOrArray = null,
                serviceNameLength = service.length,
                serviceName = service.toByteArray(BT.a),
                accountNameLength = accountBytes.size,
                accountName = accountBytes,
                passwordLength = passwordLength,
                passwordData = passwordData,
                itemRef = itemRef,
            )
        )

        // User canceled (-128) or authorization failed (-25293)
        if (code == -128 || code == -25293) return null

        // A missing item (-25300) or any other failure leaves the pointer null, which turns into a
        // null result.
        val data = passwordData.value ?: return null
        // The length from the same call bounds the read, because the Keychain buffer is not
        // null-terminated.
        val result = data.getByteArray(0, passwordLength[0]).toString(BT.a)

        // The buffer belongs to the Keychain and must be released through this call once it has
        // been copied into the String.
        library.SecKeychainItemFreeContent(null, data)
        return result
    }

    /**
     * Builds a readable description of a failed keychain status and returns the status unchanged.
     */
    private fun reportError(operation: String, statusCode: Int): Int {
        // Success and errSecItemNotFound (-25300) are not described
        if (
            statusCode == 0 ||
            statusCode == -25300
        ) return statusCode

        // The message is a CFString owned by the caller; it is read one UTF-16 unit at a time and
        // released below.
        val message = library.SecCopyErrorMessageString(statusCode, null)
        val errorMessage = StringBuilder(operation).append(strings[14])

        if (message == null) {
            errorMessage.append(statusCode)
            return statusCode
        }

        val msgLength = library.CFStringGetLength(message).toInt()
        val msgChars = CharArray(msgLength) { library.CFStringGetCharacterAtIndex(message, it.toLong()) }

        // The release comes only after every character has been copied, because reading a released
        // CFString is undefined.
        library.CFRelease(message)

        // With a message the text has the form operation, separator, system message, separator,
        // status, and a closing parenthesis; without one it is operation, separator, status.
        errorMessage.append(msgChars).append(strings[2]).append(statusCode).append(')')

        return statusCode
    }

    /**
     * Saves or modifies credentials in the Keychain, empty passwords mean 'remove'.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val serviceBytes = service.toByteArray(BT.a)
        val accountBytes = account.toByteArray(BT.a)

        // Empty passwords represent a request to remove the keychain item
        if (password.isEmpty()) {
            // Only the item reference is requested; the null length and data pointers tell the
            // Keychain not to copy the password.
            val itemRef = PointerByReference()
            val code = library.SecKeychainFindGenericPassword(
                keychainOrArray = null,
                serviceNameLength = serviceBytes.size,
                serviceName = serviceBytes,
                accountNameLength = accountBytes.size,
                accountName = accountBytes,
                passwordLength = null,
                passwordData = null,
                itemRef = itemRef,
            )
            // Nothing to delete
            if (code == -25300 || code == -67701) {
                return
            }
            // The remaining codes are reported but do not stop the deletion; deletion only runs
            // when a reference came back.
            reportError(strings[15], code)
            itemRef.value?.let {
                val deleteCode = library.SecKeychainItemDelete(it)
                reportError(strings[0], deleteCode)
                // The found reference is owned by the caller and is released whether or not the
                // delete succeeded.
                library.CFRelease(it)
            }
            return
        }

        // Look up an existing item so it can be modified in place
        val modificationRef = PointerByReference()
        val status = library.SecKeychainFindGenericPassword(
            keychainOrArray = null,
            serviceNameLength = serviceBytes.size,
            serviceName = serviceBytes,
            accountNameLength = accountBytes.size,
            accountName = accountBytes,
            passwordLength = null,
            passwordData = null,
            itemRef = modificationRef,
        )
        // A -25300 here is normal for a first save and passes through reportError silently.
        reportError(strings[6], status)

        val passwordBytes = password.toByteArray(BT.a)

        // No item yet: add a new one, otherwise update account and password of the existing item
        val existingItem = modificationRef.value
        // A null reference means no matching item exists, so a new item is created with the
        // account and password.
        if (existingItem == null) {
            val code = library.SecKeychainAddGenericPassword(
                keychain = null,
                serviceNameLength = serviceBytes.size,
                serviceName = serviceBytes,
                accountNameLength = accountBytes.size,
                accountName = accountBytes,
                passwordLength = passwordBytes.size,
                passwordData = passwordBytes,
            )
            reportError(strings[7], code)
            // The UTF-8 copy of the password is zeroed once the native call has used it, on both
            // branches.
            passwordBytes.fill(0)
        } else {
            val attribute = SecKeychainAttribute().apply {
                // Four characters are packed big-endian into one Int: 'a' (0x61) goes in the top
                // byte and 't' (0x74) in the lowest, giving 0x61636374.
                tag = 'a'.code * 0x1000000 or ('c'.code * 0x10000) or ('c'.code * 0x100) or 't'.code
                length = accountBytes.size
                if (accountBytes.isNotEmpty()) {
                    // The account bytes are copied into native Memory because the attribute holds
                    // a raw pointer. An empty account leaves data unset and length 0.
                    val accountMemory = Memory(accountBytes.size.toLong())
                    accountMemory.write(0, accountBytes, 0, accountBytes.size)
                    data = accountMemory
                }
            }
            val attributeList = SecKeychainAttributeList().apply {
                count = 1
                // write() copies the Java field values into the structure's native memory before
                // its pointer is stored. Without it, the list would point at stale contents.
                attribute.write()
                attr = attribute.pointer
            }
            val code = library.SecKeychainItemModifyContent(
                itemRef = existingItem,
                attrList = attributeList,
                length = passwordBytes.size,
                data = passwordBytes,
            )
            reportError(strings[13], code)
            // The item reference from the lookup is released after the change, matching the
            // release in the delete path.
            library.CFRelease(existingItem)
            passwordBytes.fill(0)
        }
    }

    companion object {
        // String constants are stored XOR-masked and decoded once when the class loads
        private val strings: Array<String>

        init {
            // Eighteen slots are filled by two segments; the second starts writing at the count
            // the first returns.
            val result = arrayOfNulls<String>(18)
            val count = decodeSegment("", '\u0006', 73, result, 0)
            decodeSegment("", ',', 40, result, count)
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        // A segment holds length-prefixed entries; the length of the first entry is passed separately
        private fun decodeSegment(data: String, firstLength: Char, key: Int, into: Array<String?>, start: Int): Int {
            // An entry's length prefix is a single char. The first entry takes firstLength chars;
            // the char after each entry gives the next length, then that many chars follow. The
            // loop stops once the index reaches the end of the data.
            var count = start
            var index = 0
            var length = firstLength.code
            while (true) {
                into[count++] = decode(key, prepare(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only entries shorter than two chars get this extra XOR with 0x79 on their first
            // char, before the per-position masking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x79).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 7 uses 13 again and index 8
                // uses 80 again.
                val mask = when (index % 7) {
                    0 -> 13
                    1 -> 80
                    2 -> 127
                    3 -> 110
                    4 -> 32
                    5 -> 81
                    else -> 121
                }
                // Each char is XORed with the segment key combined with the position mask, so
                // applying the same operation again restores the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes each decoded constant share the JVM's single pooled instance of
            // equal text.
            return String(chars).intern()
        }
    }
}
