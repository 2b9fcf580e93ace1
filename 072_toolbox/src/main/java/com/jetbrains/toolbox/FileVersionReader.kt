/*
 * Finds the product version and channel by checking three candidate files in a fixed order. For
 * the first file that exists and reads without error, it runs a version regex and a channel regex
 * on the whole text and takes group 1 of each match. A message made from the file name, version
 * and channel is passed to W9.i.b, and the pair is returned. ProductVersion.empty() is returned
 * when no candidate succeeds.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W9

internal object FileVersionReader : () -> ProductVersion {
    // String table, kept encoded in the class
    private val strings: Array<String> = Array(12) { "" }.also { table ->
        val next = unpack(table, 0, "", 32, 63)
        unpack(table, next, "", 27, 85)
    }

    override fun invoke(): ProductVersion {
        // Used when the version regex finds no match or has no capturing group, so a readable file
        // still yields a version.
        val fallbackVersion: String = strings[8]
        // Each pair holds a file path and a ProductVersion whose version and channel fields hold
        // regex patterns, not values; array order is the search order.
        val infos: Array<Pair<String, ProductVersion>> = arrayOf<Pair<String, ProductVersion>>(
            strings[2] to ProductVersion(strings[6], strings[3]),
            strings[5] to ProductVersion(strings[7], strings[10]),
            strings[4] to ProductVersion(strings[11], strings[0])
        )
        for ((name, patterns) in infos) {
            val file = File(name)
            if (file.exists()) {
                try {
                    val content = file.readText()
                    val result = Regex(patterns.version).find(content)
                    // groupValues[0] is the whole match, so size > 1 means a capturing group
                    // exists; for example, groups ["v 1.2", "1.2"] give 1.2.
                    val version = result?.groupValues?.let { groups: List<String> ->
                        val match = if (groups.size > 1) groups.get(1) else null
                        match ?: fallbackVersion
                    } ?: fallbackVersion
                    val channelResult = Regex(patterns.channel).find(content)
                    // The channel falls back to an empty string rather than the fallback version,
                    // so a file with no channel match still counts as found.
                    val channel = channelResult?.groupValues?.let { groups: List<String> ->
                        val match = if (groups.size > 1) groups.get(1) else null
                        match ?: ""
                    } ?: ""
                    val builder = StringBuilder()
                    builder.append(strings[9])
                    builder.append(name)
                    builder.append(strings[1])
                    builder.append(version)
                    builder.append(' ')
                    builder.append(channel)
                    W9.i.b(builder.toString())
                    // Returning here ends the search, so a later file is read only when every
                    // earlier one is missing or threw.
                    return ProductVersion(version, channel)
                } catch (e: Throwable) {
                    // unreadable file or bad pattern: try the next candidate
                }
            }
        }
        return ProductVersion.empty()
    }

    /** Fills [table] from [packed]; every chunk after the first is preceded by its length. */
    private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var index = start
        var length = firstLength
        var position = 0
        while (true) {
            table[index++] = decrypt(key, unmask(packed.substring(position, position + length)))
            position += length
            if (position >= packed.length) break
            length = packed[position].code
            position++
        }
        return index
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7d).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 28
                1 -> 58
                2 -> 127
                3 -> 7
                4 -> 93
                5 -> 22
                else -> 125
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
