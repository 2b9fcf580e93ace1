/*
 * Stores and looks up passwords through the libsecret C library, which is bound with JNA. The
 * library is loaded once per instance at construction. If loading fails, the instance reports
 * itself unavailable and lookup and store do nothing. Each call copies its strings to native
 * memory, passes a shared schema and two attribute names with the setting name and key as values,
 * and frees the native strings once the call returns.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CloseableMemory
import com.jetbrains.toolbox.interop.GErrorByRef
import com.jetbrains.toolbox.interop.SecretLibrary
import com.jetbrains.toolbox.interop.stringPointer
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.tinylog.a.W7

internal class SecretServiceBackend : Keychain {

    /**
     * A load failure is logged and turned into null rather than thrown, so a missing library does
     * not make construction fail.
     */
    private val library: SecretLibrary? = runCatching {
        Native.load(STRINGS[1], SecretLibrary::class.java)
    }.getOrElse {
        W7.i.b(STRINGS[4] + it.message)
        null
    }

    /**
     * These are built on first use, so an unavailable instance, which returns early from lookup
     * and store, never creates the schema or attribute strings.
     */
    private val schema: Pointer by lazy(SecretSchemaProvider(this))
    private val keyAttribute: CloseableMemory by lazy(StringPointerProvider)
    private val serviceAttribute: CloseableMemory by lazy(LabelPointerProvider)

    override fun isAvailable(): Boolean {
        // Only checks that the library loaded; whether a secret service is running is not probed
        // here.
        return library != null
    }

    override fun lookup(settingName: String, key: String): String? {
        if (!isAvailable()) {
            return null
        }

        // The nested use blocks free keyPointer and then settingNamePointer after the native call
        // returns, also when it throws.
        return stringPointer(settingName).use { settingNamePointer ->
            stringPointer(key).use { keyPointer ->
                val errorRef = GErrorByRef()
                // library is non-null here because isAvailable was checked above. Arguments follow
                // libsecret's lookup order: schema, no cancellable, the error slot, then
                // name/value attribute pairs ended by null. settingName is the value of
                // keyAttribute, and key is the value of serviceAttribute.
                library!!.secret_password_lookup_sync(
                    schema,
                    null,
                    errorRef,
                    keyAttribute,
                    settingNamePointer,
                    serviceAttribute,
                    keyPointer,
                    null
                )
            }
        }
    }

    override fun store(settingName: String, key: String, secretString: String) {
        if (!isAvailable()) {
            return
        }

        stringPointer(settingName).use { settingNamePointer ->
            stringPointer(key).use { keyPointer ->
                stringPointer(secretString).use { secretStringPointer ->
                    val errorRef = GErrorByRef()
                    // In libsecret's store order, the null collection selects the default
                    // collection and settingName doubles as the item label. The attribute pairs
                    // match those in lookup, so an item stored here is found again with the same
                    // settingName and key.
                    library?.secret_password_store_sync(
                        schema,
                        null,
                        settingNamePointer,
                        secretStringPointer,
                        null,
                        errorRef,
                        keyAttribute,
                        settingNamePointer,
                        serviceAttribute,
                        keyPointer,
                        null
                    )
                }
            }
        }
    }

}

// Encoded string table, decoded once when first used
private val STRINGS: Array<String> = loadStrings()

@Suppress("UNCHECKED_CAST")
private fun loadStrings(): Array<String> {
    val table = arrayOfNulls<String>(7)
    var index = 0
    // The second call resumes at the index the first returns and uses its own key.
    index = readChunks(table, index, "", 7, 74)
    readChunks(table, index, "", 7, 40)
    return table as Array<String>
}

// Every chunk after the first is preceded by a char holding its length
private fun readChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
    var index = start
    var partLength = firstLength
    var position = 0
    while (true) {
        // With firstLength 7 the first entry spans chars 0 to 6, and the char at 7 gives the next
        // chunk's length.
        table[index++] = decode(key, toChars(data.substring(position, position + partLength)))
        position += partLength
        if (position >= data.length) {
            return index
        }
        partLength = data[position].code
        position++
    }
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // One-char chunks are first XORed with 0x26.
        chars[0] = (chars[0].code xor 0x26).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 110
            1 -> 66
            2 -> 121
            3 -> 48
            4 -> 6
            5 -> 56
            else -> 38
        }
        // With key 74, char 0 is XORed with 74 xor 110 = 36; positions 7, 14 and so on reuse that
        // mask.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
