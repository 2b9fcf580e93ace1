/*
 * Reads package metadata from a wrapped fR value. Each getter passes a key from the companion's
 * decoded string table to settings.a and converts the result with a helper such as asString,
 * asText or asArrayOrEmpty. List getters map each element, and products are wrapped as ProductInfo
 * objects. The two path getters share resolvePath, which reads inside the nested object stored
 * under the label key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class PackageMeta(private val settings: fR) {

    /**
     * Key of the nested object that holds the entries resolvePath reads.
     */
    private val label: String = strings[1]

    fun getName(): String {
        return asString(settings.a(strings[4]), "")
    }

    fun getVersion(): String {
        return asString(settings.a(strings[0]), "")
    }

    fun getItems(): List<String> {
        return asArrayOrEmpty(settings.a(strings[7])).map { asText(it) }
    }

    fun getChannel(): String {
        return asString(settings.a(strings[10]), "")
    }

    fun getLocale(): String? {
        // The safe call returns null, without calling t, when settings.a yields null.
        return settings.a(strings[6])?.t()
    }

    fun getProducts(): List<ProductInfo> {
        return asArrayOrEmpty(settings.a(strings[8])).map { ProductInfo(asObject(it)) }
    }

    fun getInstallPath(): File? {
        return resolvePath(strings[2])
    }

    fun getConfigPath(): File? {
        return resolvePath(strings[9])
    }

    /**
     * Reads key inside the object under label, wrapped by asObjectOrEmpty, then strips illegal
     * characters; a path that is empty after stripping yields null rather than a File.
     */
    fun resolvePath(key: String): File? {
        val pathString = asText(asObjectOrEmpty(settings.a(label)).a(key))
        val path = com.jetbrains.toolbox.FileUtils2.stripIllegalChars(pathString)
        return if (path.isNotEmpty()) File(path) else null
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from two packed blocks; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            // Eleven slots: the first block's chunks fill the low indices in order and the second
            // block's chunks continue from there, so the two blocks together must yield exactly
            // eleven.
            val result = arrayOfNulls<String>(11)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 19
            var offset = -1
            var seed = 23
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decrypt(seed, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // The first exhaustion switches to the second block with its own first-chunk
                // length and seed; the second exhaustion ends the loop.
                if (lastBlock) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 17
                offset = -1
                seed = 111
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 88
                    1 -> 89
                    2 -> 71
                    3 -> 78
                    4 -> 16
                    5 -> 99
                    else -> 18
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
