/*
 * Builds tool file paths and property-file helpers from a private string table that unpackStrings
 * fills once, when the file's class loads. Each packed string is split into length-prefixed chunks
 * whose chars are XORed back, and basePath, resolvePath and the backup and staging file helpers
 * read entries from this table by index. resolvePath derives a shared root directory from two
 * paths, and withFileInfo wraps a load, modify and save cycle on a properties file.
 */
@file:JvmName("ToolFiles")

package com.jetbrains.toolbox

import java.io.File

/*
 * Helper methods for Tool files.
 */

// Every chunk after the first one of a packed string is preceded by a char holding its length.
private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: IntArray, singleCharMask: Int, into: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        val chars = packed.substring(start, start + length).toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
        // Each char is XORed with key xor a table entry chosen by its index mod 7, so index 9 uses
        // table[2]; a one-char chunk also gets singleCharMask applied just before this.
        for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
        into += String(chars).intern()
        start += length
        if (start >= packed.length) return
        // The char after a chunk gives the next chunk's length by its code, and start then moves
        // past that char.
        length = packed[start].code
        start++
    }
}

private val strings: Array<String> = mutableListOf<String>().also {
    val table = intArrayOf(95, 15, 93, 114, 32, 16, 94)
    unpackStrings("", 6, 73, table, 0x5e, it)
    unpackStrings("", 10, 31, table, 0x5e, it)
}.toTypedArray()

val basePath: String = "${strings[4]}${if (SystemUtils.isMac) strings[1] else ""}${strings[2]}"

fun resolvePath(toolDir: String?, mainToolFile: String?): String? {
    if (toolDir.isNullOrBlank() || mainToolFile.isNullOrBlank())
        return null

    val toolDirFile = PathUtils.normalize(toolDir)
    val mainToolDirFile = PathUtils.normalize(mainToolFile)
    val commonPrefix = toolDirFile.commonPrefixWith(mainToolDirFile)

    // Both paths must be exactly the shared prefix plus their own fixed suffix; otherwise no root
    // is derived and null is returned.
    if ((toolDirFile != commonPrefix + strings[7]) || (mainToolDirFile != commonPrefix + strings[3])) {
        return null
    }

    return File(commonPrefix.trimEnd(*charArrayOf())).canonicalPath
}

fun withFileInfo(file: File, block: (PropertiesFile) -> Unit) {
    // If block throws, save is never reached, so the file on disk keeps its old contents.
    PropertiesFile.load(file).also { block(it) }.save(file)
}

fun getBackupFile(channelInfo: Checks): File = channelInfo.file().let { it.parentFile.resolveFile("${it.name}${strings[10]}") }

private fun getStagingFile(channelInfo: Checks): File = channelInfo.file().let { it.parentFile.resolveFile("${it.name}${strings[9]}") }
