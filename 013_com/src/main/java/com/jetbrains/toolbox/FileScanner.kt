/*
 * Finds directories and reports the property files in them. loadFiles builds the directory list
 * from the AppPaths search dirs, adding one child of the user home when that child exists.
 * scanDirectories lists each directory through StartsWithFileFilter, reads each match with
 * FileUtils.readProperties and hands the absolute path and properties to the callback. The strings
 * table is decoded once, when the companion is first used, and loadFiles takes the child name from
 * it. InstalledTool.isRelease() decides whether a directory yields its first match or all of them.
 */
package com.jetbrains.toolbox

import java.io.File

class FileScanner {

    companion object {

        // Decodes the string table embedded in this class.
        private val strings: Array<String> = run {
            val tempArray = arrayOfNulls<String>(4)
            var currentIndex = 0
            var compositeString = ""
            var compositeStringLength = compositeString.length
            // Starts at -1 because the pre-increment in substring steps past the length character
            // before each read, which for the first segment lands on index 0.
            var transformationIndex = -1
            var transformationLength = 14
            var key = 104
            var secondPart = false
            while (true) {
                // get the encoded substring here
                val encodedText =
                    compositeString.substring(++transformationIndex, transformationIndex + transformationLength)
                tempArray[currentIndex++] = decode(key, prepare(encodedText))
                transformationIndex += transformationLength
                if (transformationIndex < compositeStringLength) {
                    transformationLength = compositeString[transformationIndex].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second block of encoded strings uses its own key
                secondPart = true
                compositeString = ""
                compositeStringLength = compositeString.length
                transformationIndex = -1
                transformationLength = 7
                key = 50
            }
            @Suppress("UNCHECKED_CAST")
            tempArray as Array<String>
        }

        fun loadFiles(): List<File> {

            // The directory goes after the AppPaths search dirs, and only when it exists on disk.
            val jetbrainsDir = FileUtils.resolveChild(AppPaths.getUserHome(), strings[1])

            return if (jetbrainsDir.exists()) {
                AppPaths.getSearchDirs() + jetbrainsDir
            } else {
                AppPaths.getSearchDirs()
            }
        }

        fun scanDirectories(directories: List<File> = emptyList(), callback: (path: String, properties: Map<String, String>) -> Unit) {

            // Read once per scan, so the mode cannot change partway through the directories.
            val release = InstalledTool.isRelease()

            // An empty list, which is the default, falls back to loadFiles, so a caller cannot
            // request a scan of no directories.
            val paths: List<File> = if (directories.isNullOrEmpty()) {
                loadFiles()
            } else {
                directories
            }

            paths.forEach { dir ->

                val files = dir.listFiles(StartsWithFileFilter) ?: emptyArray()
                if (release) {
                    // only the first matching file of a directory is passed on; an empty directory ends the scan
                    val first = files.firstOrNull() ?: return
                    val properties = FileUtils.readProperties(first)
                    callback(first.absolutePath, properties)
                } else {
                    files.forEach {
                        val properties = FileUtils.readProperties(it)
                        callback(it.absolutePath, properties)
                    }
                }

            }
        }

        /**
         * Only one-character segments get this extra XOR, before the shared decode step.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each character is XORed with key xor a salt picked by its position modulo 7, so the
            // salt pattern repeats every seven characters; for example, index 9 uses the salt for
            // index 2.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 26
                    1 -> 114
                    2 -> 14
                    3 -> 10
                    4 -> 55
                    5 -> 118
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
