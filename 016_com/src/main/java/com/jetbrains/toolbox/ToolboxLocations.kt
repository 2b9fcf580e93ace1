/*
 * Reads product details and per-product paths from one settings node, with every key taken from an
 * 11-entry string table decoded in the companion object. Simple getters return an empty string
 * when a value is absent. Lists are built by mapping each array element, and installed products
 * are wrapped as ProductInfo2 objects. resolveFile walks two levels, first the object under
 * productId and then the requested key, and turns any non-empty result into a File.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class ToolboxLocations(private val settings: fR) {
    private val productId: String

    init {
        // The companion's table is initialised before any instance, so this entry is available
        // when the constructor runs.
        productId = stringTable[3]
    }

    fun getProductName(): String {
        return getStringOrDefault(this.settings.a(stringTable[1]), "")
    }

    fun getProductCode(): String {
        return getStringOrDefault(this.settings.a(stringTable[0]), "")
    }

    fun getChannelIds(): List<String> {
        // asArrayOrNew lets the map run on an empty array when the entry is missing, giving an
        // empty list rather than a failure.
        return this.settings.a(stringTable[7])
            .asArrayOrNew()
            .map { getString(it) }
    }

    fun getBuildNumber(): String {
        return getStringOrDefault(this.settings.a(stringTable[6]), "")
    }

    fun getLatestVersion(): String? {
        // Unlike the other getters, this one has no empty-string default: a null node gives null,
        // and otherwise the node's t() value is returned.
        val node = this.settings.a(stringTable[8])

        if (node != null) {
            return node.t()
        }

        return null
    }

    fun getInstalledProducts(): List<ProductInfo2> {
        return this.settings.a(stringTable[10])
            .asArrayOrNew()
            .map { ProductInfo2(it.asObject()) }
    }

    fun resolveFile(key: String): File? {
        // asObjectOrNew keeps the second lookup working when the productId entry is missing. The
        // string found is passed through FileUtils.sanitize before its length is tested.
        val path: String = FileUtils.sanitize(
            getString(settings.a(productId).asObjectOrNew().a(key))
        )
        // An empty path after sanitising maps to null rather than to a File for the working
        // directory.
        return if (path.length > 0) File(path) else null
    }

    /**
     * Recomputed on each access through resolveFile, so changes to the settings are picked up.
     */
    val installDir: File?
        get() = resolveFile(stringTable[4])

    val configDir: File?
        get() = resolveFile(stringTable[2])

    companion object {
        private val stringTable: Array<String> = buildStringTable()

        // Decodes the encrypted string constants; the table is stored in two blocks with separate keys.
        private fun buildStringTable(): Array<String> {
            // Eleven slots, filled across two blocks that have different keys and starting
            // lengths.
            val ss = arrayOfNulls<String>(11)
            var i = 0
            var s = ""
            var length = s.length
            var count = 19
            var index = -1
            var key = 75
            var secondPass = false
            while (true) {
                index++
                ss[i++] = decodeString(key, toObfuscatedChars(s.substring(index, index + count)))
                index += count
                // The second block is entered at most once; secondPass stops the loop after that
                // block's final segment.
                if (index < length) {
                    count = s[index].code
                } else if (!secondPass) {
                    s = ""
                    length = s.length
                    count = 4
                    index = -1
                    key = 93
                    secondPass = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return ss as Array<String>
        }

        private fun toObfuscatedChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0]!!.code xor 35).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            if (chars.size != 0) for (i in chars.indices) chars[i] =
                    chars[i]!!.code.xor((key xor xorMask(i % 7))).toChar()
            return String(chars).intern()
        }

        private fun xorMask(index: Int): Int {
            return when (index) {
                0 -> 20
                1 -> 71
                2 -> 61
                3 -> 76
                4 -> 103
                5 -> 82
                else -> 35
            }
        }
    }
}
