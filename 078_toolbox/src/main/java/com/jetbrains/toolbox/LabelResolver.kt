/*
 * Derives a display label and a fallback name for a Checks value. resolveLabel needs an entry
 * stored by InstallRequest. It takes that entry's name field when FileCopier accepts it as a file
 * name, otherwise it falls back to buildName. On Windows it appends a fixed suffix.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class LabelResolver(private val dataSource: InstallRequest) {
    fun resolveLabel(checks: Checks): String? {
        val entry = dataSource.loadEntryFor(checks)
        if (entry != null) {
            val label = readNonEmpty(entry)
                ?: buildName(checks)
                ?: return null
            return if (Env.isWindows) "$label${strings[6]}" else label
        }
        return null
    }

    /**
     * Yields null whenever the stored value fails FileCopier.isValidFileName, which makes
     * resolveLabel fall back to buildName.
     */
    private fun readNonEmpty(entry: fR): String? = ItemUtils.getString(entry.a(strings[3]))
            .takeIf { FileCopier.isValidFileName(it) }

    /**
     * Returns a name only for undetected checks whose handle has an icon with a description.
     * Detected checks, a missing icon or a null description all give null.
     */
    fun buildName(checks: Checks): String? {
        if (checks.isNotDetected) {
            val icon = checks.handle.icon ?: return null
            // The suffix is empty for one specific channel id. For ids with a given prefix the
            // first three chars are dropped, so a seven-char id keeps its last four. Any other id
            // is appended whole.
            val suffix = if (checks.channelId == strings[8]) "" else if (checks.channelId.startsWith(strings[5])) checks.channelId.substring(3) else checks.channelId
            return icon.description?.plus(suffix)
        }
        return null
    }

    companion object {
        private val strings: Array<String>

        init {
            // Decodes the string table from its two encoded sources, chunk by chunk.
            val table = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 4
            var position = -1
            var key = 94
            var lastSource = false
            while (true) {
                position++
                table[count++] = decode(key, unmask(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastSource) break
                source = ""
                length = source.length
                // The second source starts with a chunk length of 53, the code of '5', and decodes
                // with key 100.
                chunkLength = '5'.code
                position = -1
                key = 100
                lastSource = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 97
                    1 -> 31
                    2 -> 21
                    3 -> 44
                    4 -> 59
                    5 -> 89
                    else -> 68
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
