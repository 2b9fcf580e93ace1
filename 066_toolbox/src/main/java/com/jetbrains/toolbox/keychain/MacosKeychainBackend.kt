/*
 * Reads, writes and deletes generic passwords in the macOS keychain through a JNA binding of the
 * native keychain library. Each instance loads that library by a name taken from the companion's
 * string table; if loading throws, an inline stub returns status -4 and empty results, so calls
 * fail through status codes instead of exceptions. getPassword looks up an item and copies its
 * bytes out before freeing the native buffer. setPassword deletes the item when the password is
 * empty, and otherwise adds a new item or rewrites the one found. Status codes pass through
 * checkStatus, which returns them unchanged.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OsType
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

/**
 * Access the MacOS credential store using JNA on the C library.
 */
class MacosKeychainBackend : CredentialStore {

    companion object {
        /**
         * Built once when the class loads, so every instance indexes the same array; the indices
         * used below must stay below its size of 18.
         */
        private val strings = decodeStrings()

        // Builds the table of encrypted message strings
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(18)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var pos = -1
            // Each pass through the outer loop reads one chunk starting after the current position
            // and decodes it with key 118. After each chunk, the character at the new position
            // gives the length of the next chunk. When the first string runs out, the inner loop
            // moves to a second string with key 73 and a first chunk length of 8, and it returns
            // once that string is used up.
            outer@ while (true) {
                var key = 118
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondTable = false
                while (true) {
                    // index advances once per chunk, so entries are stored in the order they are
                    // read.
                    result[index++] = decodeChars(key, prepareChars(chunk))
                    pos += chunkLength
                    if (secondTable) {
                        if (pos >= length) return result as Array<String>
                        chunkLength = data[pos].code
                    } else {
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLength = 8
                        pos = -1
                    }
                    key = 73
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondTable = true
                }
            }
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra xor with 0xa before the shared decoding;
            // longer chunks pass through unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xa).toChar()
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with a period of seven positions. For example, at position 8 the
                // mask is 37, so with key 118 each character is xored with 118 xor 37 = 83.
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 37
                    2 -> 71
                    3 -> 38
                    4 -> 56
                    5 -> 20
                    else -> 10
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern lets equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }
    
    /**
     * If this load fails, the stub returns a null error message, so checkStatus takes its short
     * path for each -4 status.
     */
    private val library: MacOsKeychainLibrary = try {
        Native.load(strings[16], MacOsKeychainLibrary::class.java)
    } catch (e: Throwable) {
        Logger.error(e, strings[4])
        // fallback to a fake library that will always return failure
        object : MacOsKeychainLibrary {
            override fun SecKeychainAddGenericPassword(keychain: Pointer?,
                                                       serviceNameLength: Int,
                                                       serviceName: ByteArray,
                                                       accountNameLength: Int,
                                                       accountName: ByteArray?,
                                                       passwordLength: Int,
                                                       passwordData: ByteArray?,
                                                       itemRef: Pointer?) = -4

            override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?) = -4

            override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?,
                                                        serviceNameLength: Int,
                                                        serviceName: ByteArray,
                                                        accountNameLength: Int,
                                                        accountName: ByteArray?,
                                                        passwordLength: IntArray?,
                                                        passwordData: PointerByReference?,
                                                        itemRef: PointerByReference?) = -4

            override fun SecKeychainItemDelete(itemRef: Pointer) = -4

            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

            override fun CFStringGetLength(theString: Pointer) = 0L

            override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long) = 0.toChar()

            override fun CFRelease(cf: Pointer) {}

            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}
        } 
    }

    override fun isAvailable(): Boolean = OsType.isMac

    override fun getPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray()
        val passwordLength = IntArray(1)
        // The native call writes the password length into passwordLength[0] and the buffer address
        // into passwordDataRef.
        val passwordDataRef = PointerByReference()
        val itemRefByReference = PointerByReference()

        val status = checkStatus(strings[6], library.SecKeychainFindGenericPassword(null, service.length, service.toByteArray(Charsets.UTF_8),
          accountBytes.size, accountBytes, passwordLength, passwordDataRef, itemRefByReference))

        //if the user canceled or the authentication failed then return null
        if (status == -128 || status == -25293) return null

        // If no buffer came back, for example when the item is not found, the result is null.
        val ref = passwordDataRef.value
        return if (ref != null) {
            // Copy and decode the bytes before SecKeychainItemFreeContent releases the native
            // buffer; the buffer can't be read after that.
            val pwBytes = ref.getByteArray(0, passwordLength[0])
            val result = String(pwBytes, Charsets.UTF_8)
            library.SecKeychainItemFreeContent(null, ref)
            result
        } else null
    }

    /**
     * The code is always returned unchanged, so callers compare the raw value themselves. 0 and
     * -25300 return at once, with no native message lookup.
     */
    private fun  checkStatus(message: String, code: Int): Int {
        if (code == 0 || code == -25300 ) return code
        val messageObj = library.SecCopyErrorMessageString(code, null)

        val builder = StringBuilder(message)
                .append(strings[15])
        if (messageObj == null) {
            builder.append(code)
            return code
        }
        // The CFString is read one UTF-16 unit at a time using its reported length, then released
        // with CFRelease, which balances the copy returned by SecCopyErrorMessageString.
        val chars = CharArray(library.CFStringGetLength(messageObj).toInt())
        for (i in chars.indices) chars[i] = library.CFStringGetCharacterAtIndex(messageObj, i.toLong())
        library.CFRelease(messageObj)
        builder.append(chars)
                .append(strings[3])
                .append(code)
                .append(')')
        return code
    }

    override fun setPassword(service: String, account: String, password: String) {
        val username = account.toByteArray()
        val realmBytes = service.toByteArray()
        when {
            // An empty password means remove the stored item instead of storing an empty value.
            password.isEmpty() -> {
                val itemRefByReference = PointerByReference()
                val status =
                        library.SecKeychainFindGenericPassword(null, realmBytes.size, realmBytes, username.size, username, null, null, itemRefByReference)
                //if the key was not found then nothing to do
                if (status == -25300 || status == -67701) return

                checkStatus(strings[5], status)
                val itemRef = itemRefByReference.value
                if (itemRef != null) {
                    // Delete only when the lookup returned an item reference, and release that
                    // reference afterwards whether or not the delete succeeded.
                    checkStatus(strings[2], library.SecKeychainItemDelete(itemRef))
                    library.CFRelease(itemRef)
                }
            }
            else -> {
                val itemRefByReference = PointerByReference()
                // The lookup asks only for the item reference, not the password data, so nothing
                // has to be freed with SecKeychainItemFreeContent.
                checkStatus(strings[14], library.SecKeychainFindGenericPassword(null, realmBytes.size, realmBytes, username.size, username, null,
                  null, itemRefByReference))
                val passwordBytes = password.toByteArray(Charsets.UTF_8)
                val itemRef = itemRefByReference.value

                // No reference means no existing item, so a new one is created. Otherwise the
                // existing item's content is replaced in place.
                if (itemRef == null) {
                    checkStatus(strings[1], library.SecKeychainAddGenericPassword(null, realmBytes.size, realmBytes,
                      username.size, username, passwordBytes.size, passwordBytes))
                } else {
                    val attribute = SecKeychainAttribute()
                    // The attribute's length is the account byte count, which keeps the item tied
                    // to the same account while its data changes.
                    attribute.tag = 0x61636374
                    attribute.length = username.size
                    // With an empty account, data stays unset and the length is 0.
                    if (username.isNotEmpty()) {
                        val data = Memory(username.size.toLong())
                        data.write(0, username, 0, username.size)
                        attribute.data = data
                    }

                    val attrList = SecKeychainAttributeList()
                    attrList.count = 1
                    // write copies the Kotlin fields into the structure's native memory, so the
                    // pointer stored in attrList points at the current tag, length and data.
                    attribute.write()
                    attrList.attr = attribute.getPointer()
                    checkStatus(strings[8], library.SecKeychainItemModifyContent(itemRef, attrList, passwordBytes.size, passwordBytes))

                    // Releases the reference returned by the lookup.
                    library.CFRelease(itemRef)
                }
                // Zeroes this UTF-8 copy of the password after the native call. The original
                // String can't be cleared this way.
                passwordBytes.fill(0)
            }
        }
    }
}
