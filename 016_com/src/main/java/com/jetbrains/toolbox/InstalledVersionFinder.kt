/*
 * Determines an installed product version by checking a fixed list of file paths in order. The
 * first file that exists and reads without error gives the result. For that candidate, the name
 * and version fields of the paired ProductVersion are used as regular expressions over the file
 * text. The first capture group of the first match becomes the result's version and build. Strings
 * come from two blocks decoded when the object loads. If no path yields a result,
 * ProductVersion.NONE is returned.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W8

internal object InstalledVersionFinder : () -> ProductVersion {
    // String constants are kept XOR-encoded and decoded when the object is loaded.
    private val strings: Array<String> = (decodeBlock("", 15, 127) + decodeBlock("", 27, 120)).toTypedArray()

    /**
     * Each entry pairs a file path with a ProductVersion whose two fields hold regex patterns
     * rather than version values. List order sets search priority.
     */
    private val decStrings: List<Pair<String, ProductVersion>> = listOf(
        strings[0] to ProductVersion(strings[5], strings[6]),
        strings[1] to ProductVersion(strings[4], strings[10]),
        strings[7] to ProductVersion(strings[8], strings[11])
    )

    override operator fun invoke(): ProductVersion {
        // firstNotNullOfOrNull stops at the first path that yields a non-null ProductVersion, so
        // later files are not read once one succeeds.
        return decStrings.firstNotNullOfOrNull {
            val file = File(it.first)
            // A missing file yields null, so the search moves on to the next path.
            if (!file.exists()) return@firstNotNullOfOrNull null
            try {
                file.readText().let { output ->
                    val versionRegex = Regex(it.second.name).findAll(output)
                    val buildVersion = Regex(it.second.version).findAll(output)
                    // If there is no match, or the match has no group 1, version falls back to
                    // strings[3] and build falls back to an empty string.
                    val version = versionRegex.map { it.groupValues.getOrNull(1) }.firstOrNull() ?: strings[3]
                    val buildVer = buildVersion.map { it.groupValues.getOrNull(1) }.firstOrNull() ?: ""
                    // Before returning, a message made of the path, the version and the build,
                    // separated by a space, is passed to W8.i.b.
                    W8.i.b(strings[9] + it.first + strings[2] + version + ' ' + buildVer)
                    return@firstNotNullOfOrNull ProductVersion(version, buildVer)
                }
            } catch (ignored: Throwable) {
                return@firstNotNullOfOrNull null
            }
        }
            ?: ProductVersion.NONE
    }

    // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
    private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
        val result = ArrayList<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(decode(seed, block.substring(index, index + length)))
            index += length
            if (index >= block.length) break
            // The length of the next chunk is the character that follows the current chunk.
            length = block[index].code
            index++
        }
        return result
    }

    private fun decode(seed: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        // Chunks of one character get an extra XOR here, on top of the loop below.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1e).toChar()
        }
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 127
                1 -> 41
                2 -> 104
                3 -> 113
                4 -> 23
                5 -> 50
                else -> 30
            }
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        // intern() returns the JVM pool instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
