/*
 * Stores and looks up passwords through libsecret, which is loaded with JNA when the instance is
 * constructed. If loading fails, the error is logged and library stays null. isAvailable is then
 * false, getPassword returns null and setPassword does nothing. Strings are copied into native
 * memory with stringPointer inside nested use blocks, so each buffer is closed after the native
 * call returns. The schema and the two attribute-name buffers are created lazily on the first read
 * or write and reused afterwards.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.kotlin.Logger

class SecretServiceBackend : CredentialStore {
    companion object {
        // Strings are kept scrambled and decoded once when the class is initialised.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var chunk = 7
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(38, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            data = ""
            chunk = 7
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(93, prepare(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= data.length) break
                chunk = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters. With key 38, the first character is
                // XORed with 38 xor 14 = 40.
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 82
                    2 -> 112
                    3 -> 120
                    4 -> 13
                    5 -> 4
                    else -> 44
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Loading happens once per instance. Any Throwable, including a missing shared library, is
     * caught here rather than escaping the constructor.
     */
    private val library: SecretLibrary? = try {
        Native.load(strings[3], SecretLibrary::class.java)
    } catch (e: Throwable) {
        Logger.info(strings[4] + e.message)
        null
    }
    /**
     * lazy takes the provider objects as initializer functions, and the schema provider receives
     * this instance.
     */
    private val schema: Pointer by lazy(SecretSchemaProvider(this))
    private val serviceAttribute: CloseableMemory by lazy(ServiceAttributeProvider)
    private val accountAttribute: CloseableMemory by lazy(AccountAttributeProvider)


    /**
     * True only when the native library loaded; it does not contact the secret service itself.
     */
    override fun isAvailable(): Boolean = library != null

    override fun getPassword(service: String, account: String): String? {
        if (!isAvailable())
            return null
        // Attributes follow libsecret's variadic name and value form: the service attribute with
        // the service string, the account attribute with the account string, then null to end the
        // list. The lookup yields null when no matching item exists.
        return service.stringPointer().use { serv ->
            account.stringPointer().use { acc ->
                library!!.secret_password_lookup_sync(
                    schema,
                    null,
                    GErrorByRef(),
                    serviceAttribute,
                    serv,
                    accountAttribute,
                    acc,
                    null
                )
            }
        }
    }

    override fun setPassword(service: String, account: String, password: String) {
        if (!isAvailable()) return
        // The service pointer is passed twice, once as the item label and once as the value of the
        // service attribute. Entries stored here therefore match the lookup above by service and
        // account. A null collection lets libsecret use its default one.
        service.stringPointer().use { serv ->
            account.stringPointer().use { acc ->
                password.stringPointer().use { pass ->
                    library?.secret_password_store_sync(
                        schema,
                        null,
                        serv,
                        pass,
                        null,
                        GErrorByRef(),
                        serviceAttribute,
                        serv,
                        accountAttribute,
                        acc,
                        null
                    )
                }
            }
        }
    }
}
