/*
 * Probes up to three file locations in order and returns a name and version from the first that
 * exists and can be read and matched. Each location's paired Settings holds two regex patterns,
 * and the first capture group of each supplies a value. When no location succeeds, the result
 * comes from Settings.holder.fallback().
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

internal object SettingsFactory : Function0<Settings> {
    override fun invoke(): Settings {
        // Order matters: the first existing, readable entry wins and later entries are never read.
        val data = listOf<Pair<String, Settings>>(
            strings[5] to Settings(strings[1], strings[10]),
            strings[2] to Settings(strings[11], strings[9]),
            strings[0] to Settings(strings[4], strings[3]),
        )

        val iterator = data.iterator()
        while (iterator.hasNext()) {
            val request = iterator.next()
            val probeDir = request.first
            val default = request.second
            val jsonFile = File(probeDir)
            if (!jsonFile.exists()) {
                continue
            }
            try {
                val jsonString = jsonFile.readText()
                // A pattern with no capture group yields only the whole match, so size 1 falls
                // back to strings[7], as does no match at all.
                val nametag =
                    Regex(default.name).find(jsonString)?.groupValues?.let { if (it.size > 1) it[1] else null } ?: strings[7]
                // Unlike the name, a missing version becomes an empty string.
                val versionTag =
                    Regex(default.version).find(jsonString)?.groupValues?.let { if (it.size > 1) it[1] else null } ?: ""
                W7.i.b(strings[6] + probeDir + strings[8] + nametag + ' ' + versionTag)
                return Settings(
                    nametag,
                    versionTag
                )
            } catch (e: Throwable) {
                // An unreadable file or a bad pattern moves on to the next location.
            }
        }
        // Reached only when no location exists or every attempt threw.
        return Settings.holder.fallback()
    }

    /**
     * Two decodes with different keys are joined, so indices past the first call's parts point
     * into the second call's parts.
     */
    private val strings: Array<String> = decode(82, "", 16) + decode(56, "", 27)

    /**
     * Decrypts the length-prefixed parts of [encrypted]; the first part's length is [firstLength].
     */
    private fun decode(key: Int, encrypted: String, firstLength: Int): Array<String> {
        val parts = mutableListOf<String>()
        var partLength = firstLength
        var index = -1
        while (true) {
            index++
            parts.add(decrypt(key, maskSingle(encrypted.substring(index, index + partLength))))
            index += partLength
            if (index >= encrypted.length) break
            partLength = encrypted[index].code
        }
        return parts.toTypedArray()
    }

    // A part of a single character gets an extra mask.
    private fun maskSingle(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4f).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 28
                1 -> 23
                2 -> 14
                3 -> 111
                4 -> 51
                5 -> 90
                else -> 79
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
