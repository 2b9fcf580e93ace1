/*
 * Turns a ToolboxItem into a ProjectEntry for one theme. The item's fields fill a ProjectInfo, its
 * open items become the recent files, and one open item's name becomes the tooltip. The entry key
 * is a table prefix joined to the item's channel. The companion fills that table once by splitting
 * two blocks into length-prefixed chunks and xor-decoding each chunk.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.ToolboxItem

class ProjectInfoMapper {
    /**
     * Maps channel to path, expanded to favorite and version to displayPath; the install instant
     * becomes epoch milliseconds.
     */
    fun createInfo(project: ToolboxItem, theme: Theme) = ProjectEntry(
            projectKey = buildKey(project),
            projectInfo = ProjectInfo(
                    name = project.name,
                    path = project.channel,
                    favorite = project.expanded,
                    displayPath = project.version,
                    lastModified = project.installedAt.toEpochMilli(),
                    vcsInfo = project.entries,
                    iconUrl = project.iconFor(theme)
            ),
            recentFiles = project.openItems,
            tooltip = project.openItems.findLast {
                // Prefers the last open item whose id and channelId both equal the item's state,
                // then the last open item, then an empty string; with items A(1,x) and B(2,x) and
                // state (1,x) the tooltip is A's name.
                it.id == project.state.id && it.channelId == project.state.channelId
            }?.name ?: project.openItems.lastOrNull()?.name ?: ""
    )

    /**
     * Any two items with the same channel get the same key.
     */
    fun buildKey(project: ToolboxItem) = strings[3] + project.channel

    companion object {
        private val strings: Array<String?>

        init {
            // Builds the string table from two length-prefixed encoded blocks
            val decoded = arrayOfNulls<String>(4)
            var count = 0
            var str = ""
            var length = str.length
            var chunkLength = 5
            var index = -1
            // Each pass starts a first-block chunk under key 62; every chunk after the first takes
            // its length from the character just past the previous chunk.
            loop@ while (true) {
                var key = 62
                index++
                var substring: String = str.substring(index, index + chunkLength)
                var secondBlock = false
                while (true) {
                    decoded[count++] = decodeString(key, decodeChars(substring))
                    index += chunkLength
                    if (index < length) {
                        chunkLength = str[index].code
                        if (!secondBlock) {
                            continue@loop
                        }
                    } else if (secondBlock) {
                        break@loop
                    } else {
                        // With the first block used up, reading moves to the second block, whose
                        // first chunk is 7 characters long and whose chunks use key 124.
                        str = ""
                        length = str.length
                        chunkLength = 7
                        index = -1
                    }
                    key = 124
                    index++
                    substring = str.substring(index, index + chunkLength)
                    secondBlock = true
                }
            }
            strings = decoded
        }

        private fun decodeChars(str: String): CharArray {
            val charArray = str.toCharArray()
            if (charArray.size < 2) {
                // Only single-character chunks get this extra xor with 6.
                charArray[0] = (charArray[0].code xor 6).toChar()
            }
            return charArray
        }

        // Undoes the xor encoding of one string-table entry
        private fun decodeString(key: Int, chars: CharArray): String {
            var position = 0
            while (position < chars.size) {
                // The mask cycles through seven constants; at position 8 the slot is 1, so with
                // key 62 the character is xored with 62 xor 32 = 30.
                val slot = position % 7
                chars[position] = (chars[position].code xor (key xor if (slot == 0) 10 else if (slot == 1) 32 else if (slot == 2) 33 else if (slot == 3) 125 else if (slot == 4) 51 else if (slot == 5) 15 else 6)).toChar()
                position++
            }
            return String(chars).intern()
        }
    }
}
