/*
 * Lists matching files in a set of directories, reads each file as properties, and hands its
 * absolute path and property map to a caller-supplied vB action. The directories come from the
 * caller. When the caller's list is empty, they come from AppPaths' existing paths, plus one extra
 * child of the base directory if that child exists on disk. ProductDescriptor.getCachedInts()
 * decides how far the scan goes: when it returns null, the scan stops inside the first directory.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sU
import kotlin.jvm.a.vB
import kotlin.si

class FileScanner private constructor() {
    fun getDefaultFiles(): List<File> {
        // The child name is entry 3 of the decoded table, and the child is passed to sU.a only
        // when it exists.
        val absoluteFile = FileCopier.resolveChild(AppPaths.getBaseDir(), strings[3])

        return if (absoluteFile.exists()) sU.a(AppPaths.getExistingPaths(), absoluteFile) else AppPaths.getExistingPaths()
    }

    fun scan(list: List<File> = sU.a(), action: vB<in String, in Map<String, String>, si>) {
        val designer = ProductDescriptor.getCachedInts()
        val filesToSearch = if (list.isEmpty()) getDefaultFiles() else list

        for (eachPath in filesToSearch) {
            // listFiles returns null for a path that is not a directory or cannot be read, so such
            // a path counts as having no files.
            val pathFiles = eachPath.listFiles(SuffixFilter.instance) ?: arrayOf()

            for (eachFile in pathFiles) {
                val properties = FileCopier.readProperties(eachFile)
                val absoluteFile = eachFile.absolutePath
                action.a(absoluteFile, properties)
                // With designer null, only the first file reaches the action. The return below
                // also runs when a directory had no matching files. So directories A (empty) and B
                // (3 files) give zero calls.
                if (designer == null) break
            }

            if (designer == null) return
        }
    }

    companion object {
        // Decoded from two length-prefixed blobs, each with its own key
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The table has four entries. The first blob starts with a 23-char piece under key 17,
            // and the second with a 14-char piece under key 114. Each later piece takes its length
            // from a prefix char.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var encrypted = ""
            var length = 23
            var key = 17
            var startOffset = 0
            var secondPart = false
            while (true) {
                result[count++] = decryptString(key, toXorChars(encrypted.substr(startOffset, length)))
                startOffset += length
                if (startOffset < encrypted.length) {
                    length = encrypted[startOffset].code
                    startOffset++
                } else if (!secondPart) {
                    secondPart = true
                    encrypted = ""
                    length = 14
                    key = 114
                    startOffset = 0
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            chars.indices.forEach { i ->
                val l = key xor when (i % 7) {
                    0 -> 92
                    1 -> 59
                    2 -> 1
                    3 -> 38
                    4 -> 74
                    5 -> 41
                    else -> 65
                }
                chars[i] = (chars[i].code xor l).toChar()
            }
            return String(chars).intern()
        }

        private fun String.substr(start: Int, len: Int): String = substring(start, start + len)

        private fun toXorChars(value: String): CharArray {
            return value.toCharArray().also {
                if (it.size < 2) {
                    val mask = 65
                    it[0] = (it[0].code xor mask).toChar()
                }
            }
        }
    }
}
