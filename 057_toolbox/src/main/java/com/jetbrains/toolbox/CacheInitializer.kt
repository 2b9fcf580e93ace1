/*
 * Finds the first of three candidate files that exists and can be read, then extracts a version
 * and build from its text using the regexes paired with that file. Paths, patterns and log text
 * come from a table decoded once at object initialization by two chunk-decoding passes, the second
 * continuing where the first stopped. A failure while reading or matching moves on to the next
 * location. If none succeeds, an empty ParsedVersion is returned.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal object CacheInitializer : () -> ParsedVersion {
    private val strings: Array<String> = decodeTable()

    override fun invoke(): ParsedVersion {
        // Locations are checked in this order, and the first readable file wins.
        val locations = arrayOf(
            strings[10] to ParsedVersion(strings[0], strings[11]),
            strings[6] to ParsedVersion(strings[3], strings[7]),
            strings[8] to ParsedVersion(strings[5], strings[9])
        )
        for ((path, patterns) in locations) {
            val file = File(path)
            if (file.exists()) {
                try {
                    val text = file.readText()
                    // Group one of the first match is the version; with no match or no group the
                    // fallback table entry is used, while a missing build becomes an empty string.
                    val version = Regex(patterns.versionPattern).find(text)?.groupValues?.getOrNull(1) ?: strings[2]
                    val build = Regex(patterns.buildPattern).find(text)?.groupValues?.getOrNull(1) ?: ""
                    Logger.info(strings[1] + path + strings[4] + version + ' ' + build)
                    return ParsedVersion(version, build)
                } catch (e: Throwable) {
                    // unreadable file: try the next location
                }
            }
        }
        return ParsedVersion.empty()
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
        val table = arrayOfNulls<String>(12)
        val count = decodeChunks("", 14, 32, table, 0)
        // Starts at the count returned by the first pass, so the second pass's entries follow
        // without overwriting it.
        decodeChunks("", 15, 106, table, count)
        return table as Array<String>
    }

    // Splits the encoded text into chunks; every chunk after the first is preceded by its length.
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var pos = 0
        while (true) {
            table[count++] = xorDecode(key, decodeChars(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) {
                return count
            }
            chunkLength = encoded[pos].code
            pos++
        }
    }

    private fun decodeChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x37).toChar()
        }
        return cs
    }

    private fun xorDecode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 77
                1 -> 52
                2 -> 1
                3 -> 85
                4 -> 78
                5 -> 63
                else -> 55
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
