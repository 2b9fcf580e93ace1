/*
 * Builds InstalledTool instances, either from an existing ProductInfo or by filling the object
 * taken from a Zga config with paths, a value, a flag and an optional entry. createWithPaths and
 * createSimple both go through build. They differ in whether the second path repeats the first,
 * whether the optional entry can be set, and which boolean is written. Entry keys and file names
 * come from a companion string table that is decoded once, when the companion initializes.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import java.util.Comparator

class ProcessFactory {
    fun comparator(): Comparator<InstalledTool> =
        InstalledTool.comparator

    /**
     * Returns null when the tool reports it is incomplete; build does not apply this check.
     */
    fun create(productInfo: ProductInfo): InstalledTool? =
        InstalledTool(productInfo).takeIf { it.isComplete }

    /**
     * Passes path twice, so both path entries get the same value, and the flag written is true.
     */
    fun createWithPaths(config: Zga, path: String, value: String, optional: String?) =
        build(config, path, path, value, optional, true)

    /**
     * optional is always null here, so that entry is never written, and the flag is false.
     */
    fun createSimple(config: Zga, path: String, path2: String, value: String) =
        build(config, path, path2, value, null, false)

    /**
     * Joins a fixed name from the table under the given parent directory.
     */
    fun resolveFile(parent: String): File =
        File(parent, strings[3])

    fun resolveFileIn(file: File): File =
        File(file, strings[11])

    private fun build(
        config: Zga,
        path: String,
        path2: String,
        value: String,
        optional: String?,
        flag: Boolean
    ): InstalledTool {
        // All entries go into the object returned by getObject, which is then wrapped as
        // ProductInfo and InstalledTool.
        val config1 = config.getObject()
        val file = File(path)
        // Stores the File's normalized path when something exists at it; otherwise stores the
        // given string unchanged.
        config1.Za(
            strings[9],
            if (file.exists()) file.path else path
        )
        val secondFile = File(path2)
        config1.Za(
            strings[15],
            if (secondFile.exists()) secondFile.path else path2
        )
        config1.Za(strings[1], value)
        config1.Za(strings[5], flag)
        // The optional entry is written only when a value is supplied, so a null leaves the key
        // absent.
        if (optional != null) config1.Za(strings[14], optional)
        return InstalledTool(ProductInfo(config1))
    }

    companion object {
        // Decoded string table; the length of each following chunk is stored inline in the encoded text.
        private val strings: Array<String> = run {
            // Holds 17 entries, decoded in two blocks with keys 70 and then 72, whose first chunk
            // lengths are 8 and 15.
            val strArray = Array(17) { "" }
            var index = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = 8
            var position = -1
            var key = 70
            var lastBlock = false
            while (true) {
                position++
                strArray[index++] = decode(key, prepare(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < encodedLength) {
                    chunkLength = encoded[position].code
                } else if (!lastBlock) {
                    encoded = ""
                    encodedLength = "".length
                    chunkLength = 15
                    position = -1
                    key = 72
                    lastBlock = true
                } else {
                    break
                }
            }
            strArray
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Example: index 3 gives mask 102; with key 70 that character is XORed with 70 xor
                // 102 = 32.
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 37
                    2 -> 26
                    3 -> 102
                    4 -> 47
                    5 -> 18
                    else -> 10
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
