/*
 * Converts a Project into an ApplicationManagerModelProjectEntry. It copies the display fields and
 * picks which open item is selected. The id prefix and favorite suffix come from a small table,
 * decoded once when the file loads by the same length-prefixed XOR scheme with key 111.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Project

// Encoded string table; each chunk is prefixed by its length, the first length is 7
private val strings: Array<String> = run {
    val result = Array(3) { "" }
    var index = 0
    val data = ""
    var chunkLength = 7
    var offset = -1
    while (true) {
        // The increment skips the char that supplied chunkLength. The first chunk has no such char
        // because offset starts at -1.
        offset++
        result[index++] = decode(111, unscramble(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= data.length) {
            break
        }
        chunkLength = data[offset].code
    }
    result
}

fun fromProject(
    project: Project
): ApplicationManagerModelProjectEntry {
    // The id joins a table prefix, this path and, only for favorites, a table suffix, so toggling
    // favorite changes the id.
    val path = project.fullPath
    // selectedKey is the last open item whose application type and channel both match the default
    // key. Failing that it is the first open item, or empty when there are none. Example: A(x,1),
    // B(x,1), C(y,2) with default x/1 gives B.
    return ApplicationManagerModelProjectEntry(
        id = strings[2] +
            path +
            (if (project.favorite) strings[1] else ""),
        projectJson = ApplicationManagerModelProjectEntry.ProjectJson(
            name = project.name,
            fullPath = project.fullPath,
            favorite = project.favorite,
            displayPath = project.displayPath,
            lastModifiedMillis = project.lastModified.toEpochMilli(),
            vcsInfo = project.vcsInfo,
            lightIconUrl = project.lightIconUrl,
            darkIconUrl = project.darkIconUrl,
        ),
        openItems = project.openItems(),
        selectedKey = project.openItems().lastOrNull { item ->
            item.applicationType == project.defaultOpenItemKey.applicationId &&
                item.channelId == project.defaultOpenItemKey.channelId
        }?.key ?: project.openItems().firstOrNull()?.key ?: "",
    )
}

private fun unscramble(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        // Only single-character chunks get this XOR with 0x3d.
        chars[0] = (chars[0].code xor 0x3d).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 79
            1 -> 51
            2 -> 65
            3 -> 48
            4 -> 76
            5 -> 69
            else -> 61
        }
        // The mask repeats every 7 positions. Key 111 at position 1 gives 111 xor 51 = 92.
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
