/*
 * ProfileParser turns three kinds of input into PluginFilter values. When the object is first
 * used, it fills a table of ten strings by unmasking chunks of packed text. parseElement uses
 * those strings as lookup keys and error messages, while parseRecord and parseWrapper copy an id
 * and version straight from an entry or an app's manifest.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object ProfileParser {
    /**
     * parseElement reads slots 7, 8, 2, 4 and 5 as keys and slots 9 and 0 as messages.
     */
    private val strings: Array<String>

    // Splits the packed table into length-prefixed chunks and unmasks each one.
    init {
        // The cast to Array<String> at the end relies on all ten slots being filled.
        val table = arrayOfNulls<String>(10)
        var index = 0
        var source = ""
        var length = "".length
        var chunkLength = '&'.code
        var offset = -1
        outer@ while (true) {
            // The first source is unmasked with key 11, and the second with key 45.
            var key = 11
            offset++
            var chunk = source.substring(offset, offset + chunkLength)
            // A stage of -1 marks the first source; once it runs out, the loop switches to the
            // second source and sets stage to 0.
            var stage = -1
            while (true) {
                val decoded = decodeString(key, decodeChars(chunk))
                if (stage == 0) {
                    table[index++] = decoded
                    offset += chunkLength
                    if (offset >= length) {
                        break@outer
                    }
                    // The character just after each chunk gives the length of the next chunk.
                    chunkLength = source[offset].code
                } else {
                    table[index++] = decoded
                    offset += chunkLength
                    if (offset < length) {
                        chunkLength = source[offset].code
                        continue@outer
                    }
                    source = ""
                    length = "".length
                    // The offset is reset to -1 so that the increment below lands on index 0.
                    chunkLength = 16
                    offset = -1
                }
                key = 45
                offset++
                chunk = source.substring(offset, offset + chunkLength)
                stage = 0
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
    }

    // Single-character entries carry an extra mask on their only character.
    private fun decodeChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 17).toChar()
        }
        return chars
    }

    // Unmasks every character with the key combined with a position-dependent value.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val c = chars[index]
            // At index 8, 8 % 7 = 1 gives mask 17, so with key 11 the character is XORed with 11
            // xor 17 = 26.
            val mask = when (index % 7) {
                0 -> 28
                1 -> 17
                2 -> 56
                3 -> 95
                4 -> 116
                5 -> 84
                else -> 17
            }
            chars[index] = (c.code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    fun parseRecord(entry: EntryPath): PluginFilter {
        // The build number and plugin list are always left empty here.
        return PluginFilter(entry.getId(), entry.getVersionInfo(), null, emptyList())
    }

    fun parseWrapper(app: InstalledApp): PluginFilter {
        return parseRecord(app.getManifest())
    }

    fun parseElement(node: fR): PluginFilter {
        val profile = asObject(node.a(strings[7]))
        if (isEmpty(profile)) {
            throwAllWithMessage(strings[9])
        }
        val name: String = getString(profile.a(strings[8]))
        if (name.isEmpty()) {
            throwAllWithMessage(strings[0])
        }
        // The version is set to null unless isNonZero holds, and the build is set to null unless
        // isPositive holds.
        val version = AppVersion(asObject(profile.a(strings[2]))).takeIf { it.isNonZero }
        val build = BuildNumber(asObject(profile.a(strings[4]))).takeIf { it.isPositive }
        val plugins = asArray(profile.a(strings[5])).map { it.t() }
        return PluginFilter(name, version, build, plugins)
    }
}
