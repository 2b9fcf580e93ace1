/*
 * Removes the installed items that UpdateManager.accepts selects and reports progress while it
 * works. An eight-entry string table is decoded the first time this file is used, from two
 * segments that each have their own key and first length. removeItems then reads log and title
 * text from that table.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

// The string table is stored encoded and decoded when this file is first used.
private val strings: Array<String?> = arrayOfNulls<String>(8).also { table ->
    val next = decodeSegment("", '\t'.code, 109, table, 0)
    // The second segment starts writing at the index the first segment returned, with a first
    // length of 28 and key 33, so both segments fill one shared table.
    decodeSegment("", '\u001c'.code, 33, table, next)
}

// Each entry is preceded by a char holding its length; the first length is passed in.
private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        out[index++] = decode(key, toChars(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
            // The returned index is where the next segment starts writing.
            return index
        }
        length = data[pos].code
    }
}

private fun toChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x70).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 2
            1 -> 35
            2 -> 7
            3 -> 88
            4 -> 13
            5 -> 8
            else -> 112
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal suspend fun UpdateManager.removeItems() {
    val toRemove = downloader.installedItems().filter { UpdateManager.accepts(it.item.idField) }
    Logger.info(strings[3] + toRemove.size)
    // When nothing matches, no progress task is created and only the count is logged.
    if (toRemove.isNotEmpty()) {
        val progressTitle = Message(i18n.tr(strings[4]), i18n.tr(strings[0]))
        val progress = progressHandler.addTask(progressTitle, ProgressMode.NORMAL)
        progress.setMaximum(toRemove.size)
        for (item in toRemove) {
            // Each item gets its own hidden child task, which is passed to downloader.install,
            // while the visible parent task counts finished items.
            val childProgress = progressHandler.addTask(item.item.build, ProgressMode.HIDDEN)
            try {
                downloader.install(item, childProgress)
            } catch (e: Throwable) {
                Logger.b(e, strings[6] + item.describe())
            }

            // The child is completed and the parent advanced even after a failure, so the parent
            // always reaches its maximum of toRemove.size; for three items it advances three
            // times.
            childProgress.complete()
            progress.advance(1L)
        }
        progress.complete()
    }
}
