/*
 * Collects the directories to scan: the existing directories from AppPaths, plus one child of the
 * home directory, which is added only when it exists. In each directory it lists the files
 * accepted by NameEndsWithFilter, reads each one as properties, and passes the file's absolute
 * path and key/value map to a listener the caller supplies. The child's name comes from a string
 * table that the companion fills once, when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File

class ConfigScanner private constructor() {

    /**
     * The home-directory child is appended after the AppPaths directories, so when it exists it is
     * always the last entry scanned.
     */
    fun findConfigFiles(): List<File> {
        val file: File = FileUtils.resolveChild(AppPaths.getHomeDir(), strings[3])
        return if (file.exists()) AppPaths.getExistingDirs() + file else AppPaths.getExistingDirs()
    }

    /**
     * A non-empty override replaces discovery completely. The listener runs once for each matched
     * file, directory by directory.
     */
    fun scanFiles(override: List<File> = emptyList(), listener: (String, Map<String, String>) -> Unit) {
        val files: List<File> = if (override.isEmpty()) this.findConfigFiles() else override

        for (dir in files) {
            // File.listFiles returns null for a non-directory or on an I/O error, so such entries
            // are skipped instead of failing.
            val configFiles: Array<out File> = dir.listFiles(NameEndsWithFilter) ?: emptyArray<File>()
            for (configFile in configFiles) {
                val properties = FileUtils.readProperties(configFile)
                val absolutePath: String = configFile.absolutePath
                listener(absolutePath, properties)
            }
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            // Unpacks the encoded string table; every entry after the first carries its length as a prefix char
            val table = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            // The first entry has a fixed length. Each later length is read from the character
            // just past the previous chunk.
            var chunk = 23
            var pos = -1
            while (true) {
                // Starting pos at -1 and incrementing first makes the first chunk begin at 0 and
                // later chunks skip their length character.
                pos++
                table[count++] = decode(124, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= packed.length) break
                chunk = packed[pos].code
            }
            // The second pass keeps count, so its entries follow the first pass's entries in the
            // table, and it decodes with a different key.
            packed = ""
            chunk = 14
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(63, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= packed.length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before the common decode.
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Each character is XORed with key xor salt, and the salt cycles through seven
                // values by index. For example, at index 8, 8 % 7 = 1 gives salt 30, and with key
                // 124 the mask is 124 xor 30 = 98.
                val salt = when (index % 7) {
                    0 -> 92
                    1 -> 30
                    2 -> 103
                    3 -> 90
                    4 -> 87
                    5 -> 21
                    else -> 39
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
