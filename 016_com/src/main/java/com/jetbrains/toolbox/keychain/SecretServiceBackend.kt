/*
 * Stores and reads passwords through libsecret, bound with JNA when each instance is built. If
 * loading the library fails, the failure is logged and the backend reports itself unavailable, so
 * store does nothing and lookup returns null. Both operations copy their strings into native
 * memory that is freed when each use block ends. They pass a lazily created schema and two lazily
 * created native values as attribute names in a null-terminated argument list. The companion also
 * holds a process-wide enabled flag, which KeychainStore reads during backend selection.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.a.W8

class SecretServiceBackend : KeychainBackend {
    private val library: SecretLibrary?
    private val usernameAttribute: Pointer by lazy(SecretSchemaFactory(this))
    /**
     * Comes from a shared supplier and is created once per backend object, on first access.
     */
    private val serviceAttribute: CloseableMemory by lazy(LabelPointerSupplier.instance)
    private val valueAttribute: CloseableMemory by lazy(AttributePointerSupplier.instance)

    init {
        // The library loads once per instance, and a null library is the only thing isAvailable
        // checks.
        this.library = try {
            // JNA binding to libsecret
            Native.load(Companion.literals[4], SecretLibrary::class.java)
        } catch (err: Throwable) {
            W8.i.b(Companion.literals[5] + err.message)
            null
        }
    }

    override fun isAvailable(): Boolean {
        return this.library != null
    }

    override fun lookup(account: String, entry: String): String? {
        if (isAvailable()) {
            // Both native strings are freed when their use blocks end, including when the call
            // returns from inside them.
            stringPointer(account).use { account -> stringPointer(entry).use { entry -> var err = GErrorByRef()
                    // The arguments after the error are attribute name/value pairs ended by null:
                    // serviceAttribute pairs with account and valueAttribute with entry. These are
                    // the same pairs store(account, entry) writes.
                    return this.library!!.secret_password_lookup_sync(usernameAttribute, null, err, serviceAttribute, account, valueAttribute, entry, null)
                }
            }
        }
        return null

    }

    override fun store(entry: String, account: String, secret: String) {
        if (isAvailable()) {
            stringPointer(entry).use { entry ->
                stringPointer(account).use { account ->
                    stringPointer(secret).use { secret ->
                        var err = GErrorByRef()
                        // entry is passed both as the item label and as the value paired with
                        // serviceAttribute; the two null arguments go in the collection and
                        // cancellable positions.
                        this.library?.secret_password_store_sync(usernameAttribute, null, entry, secret, null, err, serviceAttribute, entry, valueAttribute, account, null)
                    }
                }
            }
        }

    }

    companion object
    {
        // The flag is process-wide rather than per instance; companion initialisation sets it to
        // true before the string table is built.
        private var enabled = false

        init{
            setEnabled(true)
        }

        // A change only affects backend selections made afterwards, because KeychainStore keeps
        // the backend it picked at construction.
        fun setEnabled(e:Boolean){
            enabled = e
        }
        val isEnabled:Boolean
            get() = enabled

        val isDisabled:Boolean
            get() = !this.isEnabled

        private val literals: Array<String> = loadStrings()

        // Fills 7 slots with the same per-position XOR scheme; single-character pieces get an
        // extra XOR with 53.
        private fun loadStrings(): Array<String> {
            val strings = arrayOfNulls<String>(7)
            val decodeChars: (String) -> CharArray = { str ->
                val chars = str.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].toInt() xor 53).toChar()
                }
                chars
            }
            val decrypt: (Int, CharArray) -> String = { key, chars ->
                for (index in chars.indices) {
                    var mask: Int
                    when (index % 7) {
                        0 -> mask = 4
                        1 -> mask = 78
                        2 -> mask = 75
                        3 -> mask = 69
                        4 -> mask = 14
                        5 -> mask = 65
                        else -> mask = 53
                    }
                    // For example, at index 13 in the second block, 13 % 7 = 6 gives mask 53, and
                    // 53 xor key 53 = 0, so that character stays unchanged.
                    chars[index] = (chars[index].toInt() xor (mask xor key)).toChar()
                }
                String(chars).intern()
            }
            // Two encoded blocks; every entry after the first of a block is prefixed by its length.
            var str = ""
            var strLen = str.length
            var c = 7
            var i = -1
            var key = 4
            var count = 0
            var lastBlock = false
            while (true) {
                i++
                strings[count++] = decrypt(key, decodeChars(str.substring(i, i + c)))
                i += c
                if (i < strLen) {
                    // This reads the length of the next piece, which follows right after the
                    // current one.
                    c = str[i].toInt()
                    continue
                }
                if (lastBlock) break
                str = ""
                strLen = str.length
                c = 26
                i = -1
                key = 53
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }
    }
}
