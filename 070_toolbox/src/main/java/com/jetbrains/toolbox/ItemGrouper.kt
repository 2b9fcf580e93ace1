/*
 * Maps each managed app item to a shell-script name and groups the catalog's items by that name.
 * resolveName first needs settings for the item from ChannelSettings. It prefers the descriptor's
 * own script name when that name passes isValidFileName, and otherwise falls back to
 * buildFullName; on Windows a suffix from the string table is added. groupByName runs resolveName
 * over every catalog entry except those matching the skipped item and gathers them under their
 * names. The string table is built once, when the companion is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolDescriptor

/**
 * Responsible for indexing managed installations by their shell script names.
 */
class ItemGrouper(
    private val catalog: ItemProvider,
    private val settings: ChannelSettings
) {
    fun resolveName(item: AppItem): String? {
        val r = settings.loadSettings(item) ?: return null
        // The fallback is built from the item itself, not from the loaded settings, so it can
        // still give a name when the settings carry no valid script name.
        val b = validName(r) ?: buildFullName(item) ?: return null
        return if (OsInfo.isWindowsOs()) "$b${strings[4]}" else b
    }

    private fun validName(obj: ToolDescriptor): String? {
        // A missing script name becomes an empty string, so isValidFileName alone decides whether
        // null descriptors fall through to the fallback.
        val name = obj.shellScriptName ?: ""
        return if (isValidFileName(name)) name else null
    }

    fun buildFullName(item: AppItem): String? {
        // Items that are still installing get no built name.
        if (!item.isNotInstalling) return null

        val platform = item.item.intellijPlatform ?: return null

        // A channel path equal to strings[5] adds nothing. A path starting with strings[2] loses
        // exactly its first three characters, whatever that prefix's length. Any other path is
        // appended unchanged.
        val relativePath = if (item.channelPath != strings[5]) {
            if (item.channelPath.startsWith(strings[2])) {
                item.channelPath.substring(3)
            } else {
                item.channelPath
            }
        } else {
            ""
        }

        val shortcutName = platform.shellScriptName ?: return null
        // The suffix is joined with no separator.
        return "${shortcutName}${relativePath}"
    }

    fun groupByName(skipItem: AppItem): Map<String, List<AppItem>> {
        // Insertion order follows the catalog, so each name's position is where it first resolves.
        val result = LinkedHashMap<String, List<AppItem>>()
        for (entry in catalog.state.items) {
            val candidate = entry.currentItem
            if (!candidate.isSameName(skipItem)) {
                val name = resolveName(candidate)
                if (name != null) {
                    // The appender never returns null, so compute never removes a key, and items
                    // sharing a name end up in one list.
                    result.compute(name, ItemListAppender(candidate))
                }
            }
        }
        return result
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Decodes the string table of this class.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 8
            var index = -1
            var key = 34
            var lastPart = false
            // Each pass decodes one chunk; the character after it gives the next chunk's length.
            // When a segment runs out, the loop switches once to the second segment with a new key
            // and first chunk length, then stops.
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = 48
                index = -1
                key = 62
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before decode.
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 44
                    1 -> 86
                    2 -> 7
                    3 -> 95
                    4 -> 24
                    5 -> 8
                    else -> 126
                }
                // Each character is XORed with the seed combined with a mask chosen by its
                // position modulo 7.
                chars[i] = (chars[i].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
