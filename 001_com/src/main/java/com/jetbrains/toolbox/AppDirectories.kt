/*
 * Decides whether an installed tool may be modified on the current operating system, and deletes
 * an app directory, raising an error when that directory is absent. The error text is built from a
 * string table that the companion fills once, when the class is first loaded, by XOR-decoding
 * chunks of its input. canModify reads platform flags from EnvironmentInfo and the tool's own
 * fields. It shares no state with deleteAppDirectory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File

class AppDirectories private constructor() {
    /**
     * A tool that is not detected always returns true. Otherwise the result is true on Windows
     * when an uninstaller file exists, on macOS unconditionally, and on Linux only when both the
     * install path and its parent directory are writable.
     */
    fun canModify(item: InstalledTool): Boolean {
        if (item.isNotDetected) return true
        val isWindowsAndNotArchive = EnvironmentInfo.instance.isWindowsOs && item.uninstallerFile != null
        val isMacOs = EnvironmentInfo.instance.isMacOs
        val isLinuxAndCanModify = EnvironmentInfo.instance.isLinuxOs && item.installPath.let {
            val file = File(it)
            file.canWrite() && file.parentFile.canWrite()
        }

        return (isWindowsAndNotArchive || isMacOs || isLinuxAndCanModify)
    }

    /**
     * An existing directory is deleted through FileUtils2. A missing one is reported as an error
     * whose message places the item id between table entries 0 and 1.
     */
    private fun deleteAppDirectory(item: AppDescriptor, appDir: File) {
        if (appDir.exists()) {
            FileUtils2.deleteFile(appDir)
        } else {
            val requestErrorSb = StringBuilder()
            requestErrorSb.append(strings[0])
                .append(item.id)
                .append(strings[1])
            ErrorThrower.throwWithCause(requestErrorSb.toString())
        }
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the length-prefixed string table
        init {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val input = ""
            val length = "".length
            var chunk = ' '.code
            var pos = -1
            // Each pass decodes the chunk characters that follow pos. The character just after
            // that chunk then gives the length of the next chunk, so only the first chunk's length
            // comes from the initial value.
            while (true) {
                pos++
                result[count++] = decryptString(70, decryptChars(input.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = input[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = result as Array<String>
            strings = decoded
        }

        private fun decryptChars(inpChars: String): CharArray {
            val chars = inpChars.toCharArray()
            if (chars.size < 2) {
                // Entries one character long get an extra XOR with 0x50 before the shared step in
                // decryptString.
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by index, and each character is XORed with
                // key xor mask. For example, index 0 with key 70 uses 70 xor 100 = 34, and index 8
                // reuses the mask for index 1.
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 36
                    2 -> 81
                    3 -> 83
                    4 -> 67
                    5 -> 26
                    else -> 80
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
