/*
 * Presents an fR object as a set of read-only installation fields, each looked up by a decoded
 * property name on every access. Strings come through getStringSafe with a fixed default, and
 * lists come from getElements. Nested product entries are each converted through asObject into a
 * new ProductInfo per access. Path fields share resolvePath, which reads inside the nested object
 * named by key and turns an empty result into null.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

public class VsInstallationRegistry(source: fR) {
    private final val source: fR
    /**
     * Set once in init to strings[7]. It is the property name of the nested object that
     * resolvePath reads every path from.
     */
    private final val key: String

    public final val displayName: String
        get() {
            return getStringSafe(this.source.a(strings[1]), "")
        }

    public final val description: String
        get() {
            return getStringSafe(this.source.a(strings[8]), "")
        }

    public final val productNames: List<String>
        get() {
            // Each list element is converted with getString. The list length and order follow
            // whatever getElements returns.
            return getElements(this.source.a(strings[3])).map { getString(it) }
        }

    public final val company: String
        get() {
            return getStringSafe(this.source.a(strings[2]), "")
        }

    public final val version: String?
        get() {
            // The safe call yields null whenever source.a returns null for this property. In that
            // case t() is never called.
            return this.source.a(strings[6])?.t()
        }

    public final val products: List<ProductInfo>
        get() {
            // A new list of new ProductInfo wrappers is built on each read. Those wrappers keep
            // reading from the nested objects rather than copying their values.
            return getElements(this.source.a(strings[5])).map { ProductInfo(asObject(it)) }
        }

    init {
        this.source = source
        // The companion's strings array is filled before any instance exists, so this read sees
        // the decoded value.
        this.key = strings[7]
    }

    // Reads a path property from the object stored under [key]; null when the value is empty.
    public fun resolvePath(property: String): File? {
        // Two lookups happen here: first the nested object under key, then property inside it. The
        // string is normalized by FileUtils before the length check.
        val path: String =
            FileUtils.normalizeSeparators(
                getString(
                    toObject(this.source.a(this.key)).a(property)
                )
            )
        // Only a zero-length result maps to null. Any non-empty string, even a relative one,
        // becomes a File without checking that it exists.
        return if (path.length > 0) File(path) else null
    }

    /**
     * launcherPath and devenvPath differ only in the property name passed to resolvePath,
     * strings[10] and strings[9].
     */
    public final val launcherPath: File?
        get() {
            return this.resolvePath(strings[10])
        }

    public final val devenvPath: File?
        get() {
            return this.resolvePath(strings[9])
        }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes the encoded string constants in two segments.
        private fun decodeStrings(): Array<String> {
            // Eleven slots are filled in chunk order. The first segment starts with a 6-character
            // chunk under key 8, and the second starts with a 17-character chunk under key 83.
            val decoded = arrayOfNulls<String>(11)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 6
            var position = -1
            outer@ while (true) {
                var key = 8
                position++
                var chunk = source.substring(position, position + chunkLength)
                var segment = -1
                while (true) {
                    val value = decode(key, prepareChars(chunk))
                    if (segment == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        chunkLength = source[position].code
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 17
                        position = -1
                    }
                    key = 83
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    segment = 0
                }
            }
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // At index 0, mask 96 with key 8 gives 8 xor 96 = 104. At index 4 of the second
                // segment, key 83 xor mask 20 gives 71.
                val mask = when (index % 7) {
                    0 -> 96
                    1 -> 1
                    2 -> 46
                    3 -> 88
                    4 -> 20
                    5 -> 40
                    else -> 106
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
