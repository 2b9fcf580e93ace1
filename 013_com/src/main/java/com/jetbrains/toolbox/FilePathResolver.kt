/*
 * Resolves file paths for an installer. reportAbsolutePath looks for a backup copy of an entry and
 * passes that copy's absolute path to the installer. If the backup is missing, it logs a message
 * and stops. getCanonicalPath returns the canonical path, changing it only on Windows. Messages
 * and replacement text come from a string table that the companion fills once at class load, in
 * two passes that each have their own input, first chunk length and key.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.Za.ZVk

/**
 * With a private constructor, instances can only be created from inside this class.
 */
class FilePathResolver private constructor() {

    fun reportAbsolutePath(fileEntry: FileEntry, installer: AbstractInstaller) {
        val backup = AppPaths2.getBackupFile(fileEntry.path)
        if (!backup.exists()) {
            ZVk.Zd.Zc("${STRINGS[6]}$backup")
            return
        }

        val actualPath = backup.absolutePath
        // Reached only after the exists check succeeds, so checkPath receives a path that existed
        // at the moment of the check.
        installer.checkPath(actualPath)
    }

    fun getCanonicalPath(tmpFile: File): String {
        if (!PlatformInfo.isWindows()) {
            return tmpFile.canonicalPath
        }

        val canonicalPath = tmpFile.canonicalPath
        // Passing false as the third argument makes the replacement case-sensitive.
        return canonicalPath.replace("", STRINGS[5], false)
    }

    companion object {

        // string table, decoded once when the class is loaded
        private val STRINGS: Array<String>

        init {
            val table = arrayOfNulls<String>(8)
            var index = 0
            var encoded = ""
            var length = "".length
            var chunk = '\u0004'.toInt()
            var pos = -1
            var key = 63
            var secondPart = false
            while (true) {
                pos++
                table[index++] = decode(key, unmask(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].toInt()
                    continue
                }
                // Once the first input runs out, the loop resets position, length, chunk size and
                // key for a second input. The secondPart flag ends the loop when that second input
                // also runs out.
                if (secondPart) break
                encoded = ""
                length = "".length
                chunk = '\''.toInt()
                pos = -1
                key = 116
                secondPart = true
            }
            STRINGS = table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x54).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Same seven-step mask cycle as decode, with values of its own. Index 12 gives 12
                // % 7 = 5, which selects 116.
                val mask = when (i % 7) {
                    0 -> 53; 1 -> 70; 2 -> 74; 3 -> 90; 4 -> 1; 5 -> 116; else -> 84
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
