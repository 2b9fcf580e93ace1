/*
 * Collects the directories to scan for property files and passes each matching file's parsed
 * contents to a callback. getConfigFiles builds the default directory list from the AppPaths
 * library directories and adds one directory under the home directory only when it exists.
 * forEachFileProperties uses that list whenever the caller passes none. The file name it looks for
 * comes from a string table that the companion object builds once, when the class is initialised.
 */
package com.jetbrains.toolbox

import java.io.File

class PropertyFileLoader private constructor() {
    fun getConfigFiles(): List<File> {

        // Existence is checked on every call, so the returned list can change between calls if
        // this directory is created or removed.
        val maybeHomePropertyFolder = resolveFile(AppPaths.instance.homeDir, strings[3])
        return if (maybeHomePropertyFolder.exists()) {
            // The home directory goes last, so its files reach the callback after those of every
            // library directory.
            AppPaths.instance.libraryDirs + maybeHomePropertyFolder
        } else {
            AppPaths.instance.libraryDirs
        }
    }

    fun forEachFileProperties(
        configFiles: List<File> = emptyList(),
        callback: (String, Map<String, String>) -> Unit
    ) {

        (configFiles.ifEmpty {
            // The default argument and an explicitly empty list both fall back to the default
            // directories, so a caller cannot ask to scan nothing.
            getConfigFiles()
        }).forEach { libraryDir ->
            // listFiles returns null when the directory does not exist
            libraryDir.listFiles(SuffixFilenameFilter.instance)?.forEach { file ->
                callback(file.absolutePath, readProperties(file))
            }
        }
    }

    private companion object {
        // The string table is stored encrypted and decoded when the class is initialised.
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads the packed text in chunks. The first chunk has a fixed length, and after each
         * chunk one character gives the next chunk's length as its character code. When the text
         * runs out, the loop restarts once with a second text, key and first length, then stops.
         * Results fill a fixed array of 4 slots.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var key = 109
            var chunkLength = 23
            var offset = 0
            var secondPart = false
            while (true) {
                result[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packed.length) {
                    // For example, a length character with code 5 makes the next chunk five
                    // characters long.
                    chunkLength = packed[offset].toInt()
                    offset++
                } else if (!secondPart) {
                    secondPart = true
                    packed = ""
                    key = 5
                    chunkLength = 7
                    offset = 0
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a one-character chunk is changed here, by XOR with 0x0e before decoding; longer
         * chunks pass through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0xe).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XOR a mask picked by index modulo 7, so the pattern
         * repeats every seven characters; with key 109, index 0 uses 109 xor 88 = 53.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 88
                    1 -> 84
                    2 -> 68
                    3 -> 45
                    4 -> 29
                    5 -> 42
                    else -> 14
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
