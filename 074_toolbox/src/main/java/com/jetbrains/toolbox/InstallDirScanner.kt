/*
 * Runs a caller-supplied action on every file accepted by ManifestFileFilter in a set of search
 * directories. findSearchDirs starts from ToolboxPaths.searchDirs and appends one folder under the
 * user home when that folder exists. forEachPropsFile falls back to those directories only when
 * the caller passes none. For each accepted file, it parses the properties and passes the file's
 * absolute path and its contents to the action.
 */
package com.jetbrains.toolbox

import java.io.File

class InstallDirScanner private constructor() {
    fun findSearchDirs(): List<File> {
        val searchDirs = ToolboxPaths.searchDirs
        val extraSearchDir = FileUtils.resolveChild(ToolboxPaths.userHome, decodedStrings[3])
        // The extra folder is appended after the standard directories, so it is searched last.
        return if (extraSearchDir.exists()) searchDirs + extraSearchDir else searchDirs
    }

    fun forEachPropsFile(
        localSearchDirs: List<File> = emptyList(),
        action: (
            path: String,
            props: Map<String, String>) -> Unit) {
        // An empty list, which is the default, counts as no override.
        val searchDirs = localSearchDirs.ifEmpty {
            findSearchDirs()
        }
        for (dir in searchDirs) {
            // listFiles returns null for a missing or unreadable directory, and that null is
            // treated as having no files.
            val filters = dir.listFiles(ManifestFileFilter.instance) ?: emptyArray()
            for (file in filters) {
                val contents = FileUtils.readProperties(file)
                // The action runs once per accepted file, in directory order. The order of files
                // within one directory is whatever listFiles returns.
                action(file.absolutePath, contents)
            }
        }
    }

    companion object {
        /**
         * Built once when the class loads. The code shown reads only index 3.
         */
        private val decodedStrings: Array<String> = decodeStrings()

        // Unpacks the string table: length-prefixed chunks from two blobs, each XOR-masked
        private fun decodeStrings(): Array<String> {
            val result = Array(4) { "" }
            var count = 0
            var blob = ""
            var chunkLength = 14
            var key = 45
            var lastBlob = false
            var pos = -1
            // Same chunk walk as in CleanupTask, with its own starting lengths and keys: 14 and 45
            // for the first blob, then 23 and 3.
            while (true) {
                pos++
                result[count++] = unmask(key, flipSingle(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < blob.length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    return result
                }
                blob = ""
                chunkLength = 23
                key = 3
                lastBlob = true
                pos = -1
            }
        }

        private fun flipSingle(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks are altered, by XOR with 0x73.
                chars[0] = (chars[0].code xor 0x73).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 120
                    1 -> 117
                    2 -> 113
                    3 -> 83
                    4 -> 110
                    5 -> 2
                    else -> 115
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
