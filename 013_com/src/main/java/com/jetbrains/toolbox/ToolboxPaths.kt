/*
 * Reads settings from a Zga client, using keys from a ten-entry string table filled when the
 * companion object loads. Each getter passes one table entry to client.Zc and converts the result
 * with the as…OrEmpty or as…OrDefault helpers. resolveFile goes one level deeper, into the object
 * under pathsKey, and normalizes the found path through FileUtils. The table uses the same
 * length-prefixed XOR scheme as ConfigKeys, but with its own seeds, single-char mask and key
 * cycle.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

class ToolboxPaths(private val client: Zga) {
    /**
     * Read once per instance, after the companion init has already filled the table.
     */
    private val pathsKey = strings[7]

    fun getVersion(): String {
        return client.Zc(strings[5]).asStringOrEmpty("")
    }

    fun getLocale(): String {
        return client.Zc(strings[8]).asStringOrEmpty("")
    }

    fun getPluginIds(): List<String> {
        val element = client.Zc(strings[1]).asArrayOrEmpty()
        return element.map { obj ->
            obj.asStringOrDefault()
        }
    }

    fun getUpdateUrl(): String {
        return client.Zc(strings[4]).asStringOrEmpty("")
    }

    fun getSelectedId(): String? {
        // The safe call returns null when client.Zc gives null instead of converting it.
        return client.Zc(strings[6])?.Zc()
    }

    val defaultDir: File
        get() = resolveFile(strings[3])

    fun resolveFile(name: String): File {
        // Two-step lookup, first the object under pathsKey and then its entry for name, before the
        // path string goes to FileUtils.normalizePath.
        val path = client.Zc(pathsKey).asObjectOrEmpty().Zc(name).asStringOrDefault()
        return File(FileUtils.normalizePath(path))
    }

    fun getInstalledItems(): List<PluginDescriptor> {
        val element = client.Zc(strings[9]).asArrayOrEmpty()
        return element.map { obj -> PluginDescriptor(obj.toObject()) }
    }

    companion object {
        // Strings are kept encoded and decoded when the class is loaded
        private val strings: Array<String>

        init {
            // Ten slots are filled across two segments; the second segment writes from the count
            // the first one returned.
            val decoded = Array(10) { "" }
            val count = decodeSegment("", 6, 81, decoded, 0)
            decodeSegment("", 0x13, 29, decoded, count)
            strings = decoded
        }

        // Each entry is preceded by a char holding its length; the first length is given
        private fun decodeSegment(data: String, firstLength: Int, seed: Int, out: Array<String>, start: Int): Int {
            var count = start
            var pos = -1
            var length = firstLength
            while (true) {
                pos++
                out[count++] = decode(seed, prepare(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return count
                }
                // The next length is the code of the char right after the entry, which the
                // following pos++ then skips.
                length = data[pos].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Entries of one char get an extra XOR with 0x7c first.
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 81
                    1 -> 72
                    2 -> 52
                    3 -> 50
                    4 -> 112
                    5 -> 14
                    else -> 124
                }
                // For example, index 2 uses key 52; with seed 81 the mask is 81 xor 52 = 101.
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
