/*
 * Resolves filesystem locations for toolbox items. resolveAndReport looks up an item's backup
 * folder and passes its absolute path to a file operation, or logs and stops when the folder does
 * not exist. normalizedCanonicalPath returns a folder's canonical path, with a substitution
 * applied only on Windows. Message and replacement text comes from decodedStrings, which is built
 * once from packed chunks that are masked and then XOR-decoded.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

object CanonicalPaths {
    /**
     * Built when the object initializes. The two packed tables are appended in order, so the
     * second call's entries take the indices after the first call's.
     */
    private val decodedStrings: Array<String> = ArrayList<String>().also { table ->
        unpackStrings("", 18, 56, table)
        unpackStrings("", 5, 96, table)
    }.toTypedArray()

    fun resolveAndReport(item: ToolboxItemState, operation: AbstractFileOperation) {
        val folder = UpdateFiles.getBackupFile(item.current)
        // When the backup folder is missing, only the path is logged, and the operation never
        // receives a path.
        if (!folder.exists()) {
            W8.i.d(decodedStrings[7] + folder)
            return
        }

        operation.reportPath(folder.absolutePath)

    }

    fun normalizedCanonicalPath(folder: File): String {
        var resolvedPath: String

        // On other platforms the canonical path is returned exactly as File produced it.
        if (SystemInfo.isWindows) {
            resolvedPath = folder.canonicalPath.replace("", decodedStrings[2])
        } else {
            resolvedPath = folder.canonicalPath
        }

        return resolvedPath
    }

    // Splits the packed table into length-prefixed chunks and decodes each one.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var index = -1
        // After the first chunk, each chunk is preceded by one char whose code is its length.
        // index starts at -1 so the first increment lands on 0, and each later increment skips the
        // length char.
        while (true) {
            index++
            target.add(decodeChars(key, maskChars(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
        }
    }

    private fun maskChars(value: String): CharArray {
        val chars = value.toCharArray()
        // Only one-character chunks get this extra XOR with 0x7f. Longer chunks pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7f).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mix value repeats every seven chars. With key 56, char 0 is XORed with 56 xor 94
            // = 102, and char 8 (8 % 7 = 1) is XORed with 56 xor 8 = 48.
            val mix = when (index % 7) {
                0 -> 94
                1 -> 8
                2 -> 8
                3 -> 121
                4 -> 60
                5 -> 88
                else -> 127
            }
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
