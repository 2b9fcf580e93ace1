/*
 * Decides whether an installed item may be modified or removed, and deletes an item's folder.
 * canModify grants permission by platform: always on macOS, only with a known uninstaller file on
 * Windows, and only with write access to the folder and its parent on Linux. Items that are not
 * detected are always modifiable. Error texts come from a small table decoded in the companion
 * object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Installation

import java.io.File

/**
 * The private constructor means instances can only be created from code inside this class.
 */
class AppUninstaller private constructor() {

    fun canModify(item: ToolboxItem): Boolean {
        if (item.isNotDetected) {
            return true
        }
        return when {
            (OperatingSystem.isWindows() && item.windowsUninstallerFile != null) -> true
            OperatingSystem.isMac() -> true
            OperatingSystem.isLinux() -> {
                // write permissions are needed on the app folder and its parent
                val dir = File(item.installPath)
                // Removing a folder's entry needs write access to the parent folder, and removing
                // its contents needs write access to the folder itself.
                dir.canWrite() && dir.parentFile.canWrite()
            }
            else -> false
        }
    }

    private fun removeAppDir(item: Installation, appDir: File) {
        // A missing folder is reported as a failure naming the item instead of being treated as
        // already removed.
        if (appDir.exists()) FileUtils.delete(appDir)
        else {
            ErrorReporter.fail(strings[2] + item.displayName() + strings[1])
        }
    }

    companion object {
        // encoded string table: each chunk after the first is prefixed with its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Three entries are decoded with key 43. The first chunk is four characters long, and
            // each later chunk length is stored just before it.
            val result = arrayOfNulls<String>(3)
            var index = 0
            val blob = ""
            val length = blob.length
            var chunkLength = '\u0004'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(43, unmask(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) {
                    break
                }
                chunkLength = blob[pos].code
            }
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get their first character XORed with 0x38 before
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Index i is XORed with 43 xor the salt for i % 7, so index 7 reuses salt 89.
                val salt = when (i % 7) {
                    0 -> 89
                    1 -> 15
                    2 -> 124
                    3 -> 22
                    4 -> 17
                    5 -> 64
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
