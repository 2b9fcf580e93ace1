/*
 * Finds the first readable settings file among three fixed candidate paths and pulls a version and
 * a second value from it with regexes. When no candidate works, it falls back to
 * SettingsPair.default(). The paths, patterns and message text come from the labels table, which
 * two decode passes fill from packed text on first use.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

object SettingsLocator : () -> SettingsPair {
    override fun invoke(): SettingsPair {
        // Each entry pairs a candidate path with the version and name patterns to apply to it, and
        // array order sets priority.
        val settingsPairs = arrayOf(
                labels[2] to SettingsPair(labels[0], labels[7]),
                labels[8] to SettingsPair(labels[9], labels[11]),
                labels[5] to SettingsPair(labels[1], labels[4]),
        )

        for ((pathString, mapping) in settingsPairs) {
            val path = File(pathString)
            if (path.exists()) {
                try {
                    val fileContent = path.readText()
                    // Only capture group 1 is taken, and no match or no such group yields the
                    // labels[3] fallback.
                    val version =
                            Regex(mapping.versionPattern).find(fileContent)?.groupValues?.getOrNull(1)
                                    ?: labels[3]
                    val eap = Regex(mapping.namePattern).find(fileContent)?.groupValues?.getOrNull(1) ?: ""
                    W7.i.b("${labels[6]}$pathString${labels[10]}$version $eap")
                    // The first file that exists, reads and matches without throwing wins, so
                    // later candidates are not checked.
                    return SettingsPair(version, eap)
                } catch (e: Throwable) {
                    // unreadable file or bad pattern: try the next candidate
                }
            }
        }
        return SettingsPair.default()
    }

    private val labels: Array<String> = Array(12) { "" }.also { table ->
        val next = decode(table, 0, "", 14, 37)
        // The second pass starts at the slot the first pass returned, so the two segments fill
        // consecutive slots.
        decode(table, next, "", 2, 85)
    }

    // Splits a packed segment (each part after the first is prefixed by its length) and decodes every part.
    private fun decode(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var slot = start
        var offset = -1
        var length = firstLength
        while (true) {
            offset++
            table[slot++] = decrypt(key, prepare(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) return slot
            // The character after each part holds the next part's length as its code, so code 3
            // means three characters.
            length = data[offset].code
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 20
                1 -> 117
                2 -> 95
                3 -> 11
                4 -> 93
                5 -> 112
                else -> 126
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
