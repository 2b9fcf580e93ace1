package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

/**
 * Security framework result codes.
 */
private object Status {
    /**
     * The status functions return these codes; only SUCCESS and ERR_ITEM_NOT_FOUND pass
     * checkStatus quietly.
     */
    internal const val SUCCESS = 0
    internal const val ERR_USER_CANCELED = -128
    internal const val ERR_AUTH_FAILED = -25293
    internal const val ERR_ITEM_NOT_FOUND = -25300
    internal const val ERR_ITEM_REFERENCE_FAILED = -67701
    internal const val ERR_NOT_AVAILABLE = -4
}

/**
 * A CredentialStore that keeps one generic-password item per service and account pair.
 */
class MacosKeychainBackend : CredentialStore {
    /**
     * If Native.load throws, the error is logged and an object is used that implements each
     * binding method with a neutral result (status -4, null, 0 or a no-op), so later calls degrade
     * instead of throwing.
     */
    private val library = try {
        Native.load(STRINGS[5], MacOsKeychainLibrary::class.java) as MacOsKeychainLibrary
    } catch (t: Throwable) {
        Logger.error(t, STRINGS[14])
        // Fallback that reports every operation as unavailable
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
            ): Int = Status.ERR_NOT_AVAILABLE

            override fun SecKeychainItemModifyContent(
                itemRef: Pointer,
                attrList: Any?,
                length: Int,
                data: ByteArray?
            ): Int = Status.ERR_NOT_AVAILABLE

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
                return Status.ERR_NOT_AVAILABLE
            }

            override fun SecKeychainItemDelete(itemRef: Pointer): Int = Status.ERR_NOT_AVAILABLE

            override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? = null

            override fun CFStringGetLength(theString: Pointer): Long = 0

            override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char = 0.toChar()

            override fun CFRelease(cf: Pointer) {}

            override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {}
        }
    }

    /**
     * Depends only on the platform check, not on whether the native library loaded.
     */
    override val isAvailable: Boolean
        get() = PlatformInfo.isMacOs

    /**
     * Returns the stored password as UTF-8 text, or null when the lookup was cancelled, failed
     * authentication, or produced no data pointer.
     */
    override fun getPassword(service: String, account: String): String? {
        val accountArray = account.toByteArray()
        val passwordLength = IntArray(1)
        val passwordData = PointerByReference()
        val itemRef = PointerByReference()
        val serviceArray = service.toByteArray()
        // The status is returned unchanged, so the when below sees the raw code.
        val status = checkStatus(
            STRINGS[17],
            library.SecKeychainFindGenericPassword(
                null,
                serviceArray.size,
                serviceArray,
                accountArray.size,
                accountArray,
                passwordLength,
                passwordData,
                itemRef
            )
        )

        return when (status) {
            Status.ERR_USER_CANCELED, Status.ERR_AUTH_FAILED -> null
            else -> {
                // The item reference filled in by the lookup is not used on this path.
                val ptr = passwordData.value ?: return null
                // passwordLength[0] is the byte count written by the native call; the bytes are
                // copied into a Kotlin String before the native buffer is freed.
                ptr.getByteArray(0, passwordLength[0]).toString(Charsets.UTF_8)
                    .also {
                        library.SecKeychainItemFreeContent(null, ptr)
                    }
            }
        }
    }

    /**
     * An empty password means delete the item; any other value creates the item or replaces its
     * content.
     */
    override fun setPassword(service: String, account: String, password: String) {
        val serviceArray = service.toByteArray()
        val accountArray = account.toByteArray()
        if (password.isEmpty()) {
            val itemRef = PointerByReference()
            // Null length and data arguments ask only for the item reference, not the secret
            // itself.
            val status = library.SecKeychainFindGenericPassword(
                null,
                serviceArray.size,
                serviceArray,
                accountArray.size,
                accountArray,
                null,
                null,
                itemRef
            )
            // Not-found and reference-failed both leave nothing to delete, so they return
            // silently.
            when (status) {
                Status.ERR_ITEM_NOT_FOUND -> {
                    // No password found
                }

                Status.ERR_ITEM_REFERENCE_FAILED -> {
                    // Nothing to delete, ignore the error
                }

                else -> {
                    // Only a non-null reference is deleted, and that reference is then released
                    // with CFRelease.
                    checkStatus(STRINGS[6], status)
                    val ptr = itemRef.value
                    if (ptr != null) {
                        checkStatus(STRINGS[13], library.SecKeychainItemDelete(ptr))
                        library.CFRelease(ptr)
                    }
                }
            }


            return
        }

        // Filled only when a record already exists, which picks between add and modify below.
        val itemRef = PointerByReference() // There can be an existing keychain record

        checkStatus(
            STRINGS[0],
            library.SecKeychainFindGenericPassword(
                null,
                serviceArray.size,
                serviceArray,
                accountArray.size,
                accountArray,
                null,
                null,
                itemRef
            )
        )

        val passwordArray = password.toByteArray()
        val ptr = itemRef.value
        // A null reference means no item was found, so a new one is added; otherwise the found
        // item is updated in place.
        when (ptr) {
            null -> {
                // No existing record
                checkStatus(
                    STRINGS[1],
                    library.SecKeychainAddGenericPassword(
                        null,
                        serviceArray.size,
                        serviceArray,
                        accountArray.size,
                        accountArray,
                        passwordArray.size,
                        passwordArray
                    )
                )
            }
            else -> {
                val attribute = SecKeychainAttribute().apply {
                    // Four-char code 'acct'
                    tag = 1633903476
                    length = accountArray.size
                    // Data is attached only for a non-empty account, because JNA's Memory rejects
                    // a zero allocation size.
                    if (accountArray.isNotEmpty()) {
                        accountArray.let {
                            val data = Memory(it.size.toLong())
                            data.write(0, it, 0, it.size)
                            this.data = data
                        }
                    }
                }

                // A list holding a single attribute that points at the struct above.
                val attrList = SecKeychainAttributeList().apply {
                    count = 1
                    // write() copies the struct fields to native memory before its pointer is
                    // stored, so the native side reads the values set above.
                    attribute.write()
                    attr = attribute.pointer
                }

                // Replaces the password bytes and sets the account attribute on the existing item.
                checkStatus(
                    STRINGS[7],
                    library.SecKeychainItemModifyContent(ptr, attrList, passwordArray.size, passwordArray)
                )
                // Releases the reference obtained by the find call once the item is changed.
                library.CFRelease(ptr)
            }
        }

        // Zeroes the local copy of the password bytes once the native calls are done.
        passwordArray.fill(0)
    }

    /**
     * Returns the status it is given on every path, so callers still branch on the raw code.
     */
    private fun checkStatus(message: String, status: Int): Int {
        // SUCCESS and ERR_ITEM_NOT_FOUND return at once without asking the framework for an error
        // text.
        if (status == Status.SUCCESS || status == Status.ERR_ITEM_NOT_FOUND) {
            return status
        }

        val statusStringRef = library.SecCopyErrorMessageString(status, null)
        val builder = StringBuilder(message).append(STRINGS[16])
        if (statusStringRef == null) {
            builder.append(status)
            return status
        }

        // The CFString is read one UTF-16 unit at a time up to its reported length, then released.
        val chars = CharArray(library.CFStringGetLength(statusStringRef).toInt())
        for (i in chars.indices) {
            chars[i] = library.CFStringGetCharacterAtIndex(statusStringRef, i.toLong())
        }
        library.CFRelease(statusStringRef)
        builder.append(chars).append(STRINGS[10]).append(status).append(')')
        return status
    }

    private companion object {
        // Encrypted string table, decoded once
        private val STRINGS: Array<String> = run {
            // Two passes over packed data fill the 18 slots in order, each pass with its own key
            // and first chunk length.
            val result = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            // For example, with length 15 the first chunk covers indices 0 to 14, index 15 gives
            // the next chunk's length, and that chunk starts at index 16.
            var chunkLength = 15
            var key = 48
            var position = -1
            var secondPass = false
            while (true) {
                position++
                val chunk = data.substring(position, position + chunkLength)
                result[count++] = decrypt(key, prepare(chunk))
                position += chunkLength
                if (position < length) {
                    // The character after a chunk is read as the next chunk's length, and the
                    // increment at the top of the loop steps over it.
                    chunkLength = data[position].code
                    continue
                }
                if (secondPass) {
                    break
                }
                // The second pass restarts from the beginning with a new key and a first chunk
                // length of 2.
                secondPass = true
                data = ""
                length = data.length
                chunkLength = 2
                key = 34
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * Strings shorter than two characters get their first character XORed with 0x62 before
         * decoding.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        /**
         * Decodes the characters in place and interns the result.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 5
                    2 -> 6
                    3 -> 99
                    4 -> 39
                    5 -> 45
                    else -> 98
                }
                // The mask is chosen by index mod 7, so the same seven masks repeat every seven
                // characters, each combined with the pass key.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
