/*
 * Finds key-value files in a list of directories and passes each file's absolute path and parsed
 * contents to a callback. When no directories are given, defaultFiles supplies the app search
 * paths. It adds a home-directory file named in the string table, but only when that file exists.
 */
package com.jetbrains.toolbox

import java.io.File

class ScanHelper private constructor() {

    val defaultFiles: List<File>
        get() {
            // Recomputed on every read, so a file created later is picked up by the next scan.
            val userFile = FileUtils.resolveFile(AppDirs.homeDir, strings[1])
            return if (userFile.exists()) {
                AppDirs.searchPaths + userFile
            } else AppDirs.searchPaths
        }

    fun scanFiles(
        iif: List<File> = emptyList(),
        c: (String, Map<String, String>) -> Unit
    ) {
        // Empty input falls back to the defaults; the inner loop's it shadows the outer directory.
        for (it in iif.ifEmpty { defaultFiles }) {
            // File.listFiles returns null for non-directories or I/O errors, which is treated as
            // no files.
            for (it in (it.listFiles(ExtensionFileFilter.instance) ?: emptyArray())) {
                c(it.absolutePath, FileUtils.readKeyValueFile(it))
            }
        }
    }
}

private val strings: Array<String> = decodeStrings()

// The string table is stored in two packed segments, each entry after the first led by its length character.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(4)
    val next = decodeSegment("", 7, 47, decoded, 0)
    decodeSegment("", 23, 91, decoded, next)
    return decoded as Array<String>
}

private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: Array<String?>, from: Int): Int {
    var index = from
    var length = firstLength
    var start = 0
    while (true) {
        into[index++] = decodeEntry(key, packed.substring(start, start + length))
        start += length
        if (start >= packed.length) return index
        length = packed[start].code
        start++
    }
}

/**
 * Same position-mask scheme as the other decoders, with this file's own values.
 */
private fun decodeEntry(key: Int, entry: String): String {
    val chars = entry.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x56).toChar()
    }
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 55
            1 -> 20
            2 -> 22
            3 -> 76
            4 -> 61
            5 -> 30
            else -> 86
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
