/*
 * Reads and writes credentials through libsecret's synchronous password calls, with the native
 * library loaded once per instance in the property initializer. Availability is only whether that
 * load succeeded, and both operations return early without touching native code when it failed.
 * Each call copies its strings to native memory, which is closed when the call returns. Entries
 * are matched by two attributes built lazily on first use: one paired with the application name
 * and one with the key.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.a.W7

/** Reads and writes credentials through the libsecret native library, loaded via JNA. */
class LibSecretBackend : CredentialStore {

    /**
     * A failed load is logged and leaves library null instead of failing construction, which lets
     * KeychainStore probe this backend and move on to its fallback.
     */
    private val library: SecretLibrary? = try {
        Native.load(strings[6], SecretLibrary::class.java)
    } catch (t: Throwable) {
        W7.i.b(strings[1] + t.message)
        null
    }
    /**
     * The schema and attribute names are built on first access, so an instance whose library
     * failed to load never creates them.
     */
    private val schema: Lazy<Pointer> = lazy(SecretSchemaFactory(this))
    private val keyAttributeName: Lazy<CloseableMemory> = lazy(ServiceNameSupplier.instance)
    private val serviceAttributeName: Lazy<CloseableMemory> = lazy(LabelSupplier.instance)

    override fun isAvailable(): Boolean = library != null

    override fun readPassword(appName: String, key: String) : String? {
        if (!isAvailable()) return null
        stringPointer(appName).use { service ->
            stringPointer(key).use { account ->
                val errorPointer = GErrorByRef()
                // The arguments after the error are name/value attribute pairs ended by null: the
                // first name pairs with appName, the second with key. The non-null assertion holds
                // because library is a val that isAvailable checked above. Libsecret reports no
                // match as null.
                return library!!.secret_password_lookup_sync(schema.value, null, errorPointer, keyAttributeName.value, service, serviceAttributeName.value, account, null)
            }
        }
    }

    override fun writePassword(appName: String, key: String, password: String) {
        if (!isAvailable()) return
        stringPointer(appName).use { service ->
            stringPointer(key).use { account ->
                stringPointer(password).use {
                    val errorPointer = GErrorByRef()
                    // The positional arguments are schema, default collection (null), label
                    // (appName), password, no cancellable, then the error. They are followed by
                    // the same null-terminated attribute pairs as the lookup, so a later read with
                    // the same appName and key finds this entry.
                    library?.secret_password_store_sync(schema.value, null, service, it, null, errorPointer, keyAttributeName.value, service, serviceAttributeName.value, account, null)
                }
            }
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            val table = arrayOfNulls<String>(7)
            // Both passes write into one 7-slot table, and the second continues at the index the
            // first returned.
            val next = decodeChunks("", 8, 109, table, 0)
            decodeChunks("", 7, 25, table, next)
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Decodes the length-prefixed chunks of [source] into [table] starting at [start];
         * the first chunk has no prefix and is [firstLength] long. Returns the next free slot.
         */
        private fun decodeChunks(source: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decryptString(key, unmaskShort(source.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // Returning once pos reaches the end makes the result start plus the number of
                // chunks decoded, which is the next free slot.
                if (pos >= source.length) return count
                chunkLength = source[pos].code
            }
        }

        private fun unmaskShort(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-char chunks take this extra XOR with 0x69.
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            var next: Int
            val length = chars.size
            var index = 0
            while (length > index) {
                val c = chars[index]
                val slot = index % 7
                val mask =
                    if (slot == 0) 113 else if (slot == 1) 3 else if (slot == 2) 103 else if (slot == 3) 64 else if (slot == 4) 7 else if (slot == 5) 15 else 105
                next = index + 1
                // Key and slot mask are combined with each char; e.g. index 3 uses mask 64, and
                // the cycle restarts at index 7.
                chars[index] = (key xor mask xor c.code).toChar()
                index = next
            }
            return String(chars).intern()
        }
    }
}
