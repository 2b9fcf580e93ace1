/*
 * Keeps passwords in a native secret-storage library loaded through JNA, under a schema with two
 * string attributes, service and account. The library loads once per instance at construction. A
 * load failure is logged and leaves `library` null, which `isAvailable` reports, and then reads
 * return null and writes do nothing. The schema and the attribute-name buffers are created lazily
 * on first use and kept for the instance's lifetime. Per-call values are allocated as
 * `CloseableMemory` and released by `use` blocks after each native call. The companion's shared
 * `state` feeds `computeCode`, which `KeychainStore` uses to limit backend probing.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.b.VX

class SecretServiceBackend : PasswordBackend {

    private val library: SecretLibrary? = try {
        Native.load(strings[3], SecretLibrary::class.java)
    } catch (e: Throwable) {
        VX.j.b(strings[2] + e.message)
        null
    }

    /**
     * This only runs from a read or write that has already checked `isAvailable`, so `library!!`
     * is non-null here. The trailing `null` ends the attribute name/type list.
     */
    private val schema: Lazy<Pointer> = lazy {
        library!!.secret_schema_new(
            "org.jb.toolbox",
            SchemaFlags.SECRET_SCHEMA_NONE,
            getServiceAttribute(),
            SecretLibrary.SECRET_SCHEMA_ATTRIBUTE_STRING,
            getAccountAttribute(),
            SecretLibrary.SECRET_SCHEMA_ATTRIBUTE_STRING,
            null
        )
    }
    /**
     * The attribute-name buffers are allocated once and shared by the schema and by every lookup
     * and store.
     */
    private val serviceAttribute: Lazy<CloseableMemory> = lazy { stringPointer("service") }
    private val accountAttribute: Lazy<CloseableMemory> = lazy { stringPointer("account") }

    override fun isAvailable(): Boolean = library != null

    override fun readPassword2(
        service: String,
        account: String
    ): String? {
        // Returns before touching native code if the library failed to load.
        if (!isAvailable()) return null

        // Each `use` closes its buffer after the inner call returns, innermost first. The lookup's
        // result is returned as it is.
        return stringPointer(service).use { serviceValue ->
            stringPointer(account).use { accountValue ->
                val error = GErrorByRef()
                library!!.secret_password_lookup_sync(
                    getSchema(),
                    null,
                    error,
                    getServiceAttribute(),
                    serviceValue,
                    getAccountAttribute(),
                    accountValue,
                    null
                )
            }
        }
    }

    override fun writePassword2(
        service: String,
        account: String,
        password: String
    ) {
        if (!isAvailable()) return

        stringPointer(service).use { serviceValue ->
            stringPointer(account).use { accountValue ->
                stringPointer(password).use { passwordValue ->
                    val error = GErrorByRef()
                    // The arguments are, in order: schema, collection (null for the default),
                    // label (here the service value), password, cancellable, error, and then
                    // attribute name/value pairs ended by `null`.
                    library?.secret_password_store_sync(
                        getSchema(),
                        null,
                        serviceValue,
                        passwordValue,
                        null,
                        error,
                        getServiceAttribute(),
                        serviceValue,
                        getAccountAttribute(),
                        accountValue,
                        null
                    )
                }
            }
        }
    }

    private fun getSchema(): Pointer = schema.value
    private fun getServiceAttribute(): CloseableMemory = serviceAttribute.value
    private fun getAccountAttribute(): CloseableMemory = accountAttribute.value

    companion object {
        /**
         * Gives 95 while `state` is 0 and 0 otherwise. In `KeychainStore.pickBackend`, a 0 makes
         * the loop stop after the first candidate.
         */
        fun computeCode(): Int {
            val state = getState()
            return if (state == 0) 95 else 0
        }

        fun getState(): Int {
            return SecretServiceBackend.state
        }

        fun setState(newValue: Int) {
            this.state = newValue
        }

        /**
         * Starts at 0, and the `init` block below sets 0 again. So unless `setState` is called,
         * `computeCode` returns 95.
         */
        private var state: Int = 0

        init {
            SecretServiceBackend.setState(0)
        }

        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table, read in two parts of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There are 7 slots, decoded with key 22 for the first part and key 124 for the
            // second.
            val result = arrayOfNulls<String>(7)
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var offset = -1
            var key = 22
            var lastPart = false
            while (true) {
                offset++
                result[index++] = unmask(key, flipSingle(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 7
                offset = -1
                key = 124
                lastPart = true
            }
            return result as Array<String>
        }

        private fun flipSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        /**
         * For example, position 3 with key 22 uses mask 36, so the character is XORed with 22 xor
         * 36 = 50.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 71
                    1 -> 12
                    2 -> 65
                    3 -> 36
                    4 -> 102
                    5 -> 72
                    else -> 115
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
