package com.jetbrains.toolbox

import java.io.File

class ConfigFileScanner private constructor() {


    /** Gets the directories with files describing installed applications
     * @return List of directories to scan
     */
    fun listConfigFiles(): List<File> {
        val scanDirs: List<File>
        val toolboxPlatformFolder = FileUtils.resolveFile(
                ToolboxDirs.defaultDirs.homeDir, strings[0])
        if (toolboxPlatformFolder.exists()) {
            scanDirs = ToolboxDirs.defaultDirs.existingDirs + toolboxPlatformFolder
        } else {
            scanDirs = ToolboxDirs.defaultDirs.existingDirs
        }
        return scanDirs
    }


    /** Scans the directories for the files describing applications
     * @param dataFiles - Directories, that will be considered to contain the application files.
     * Will scan config files by default.
     * @param v - function which will be launched, when processing a file with key-value pairs
     * inside.
     * The map is key-value pairs inside the file, the string is the file's absolute path.
     */
    fun scanFiles(dataFiles: List<File> = emptyList(), v: (String, Map<String, String>) -> Unit) {

        for (baseFile in if (dataFiles.isEmpty()) listConfigFiles() else dataFiles) {
            for (configFile in baseFile.listFiles(SuffixFileFilter) ?: arrayOf<File>()) {
                val values = FileUtils.readKeyValueFile(configFile)
                val fileName = configFile.absolutePath
                v.invoke(fileName, values)
            }
        }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Each encoded block is a run of chunks, every chunk after the first prefixed by its length
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", '\u000b', 61), Triple("", '\u0007', 60))) {
                var chunkLength = firstLength.code
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, mask(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 85
                    1 -> 118
                    2 -> 31
                    3 -> 47
                    4 -> 43
                    5 -> 99
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
