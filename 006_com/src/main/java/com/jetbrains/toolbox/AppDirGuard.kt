/*
 * Decides whether a local product install is writable, by platform, and removes an app directory
 * after reporting when it is absent. canWriteTo answers from the item's detection state and then
 * from the operating system. checkAppDir shows a dialog built from a three-entry text table and
 * then deletes. The object builds that table when it is first initialized: loadStrings walks
 * length-prefixed chunks and passes each through prepare and decode.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

object AppDirGuard {
    @Suppress("UNCHECKED_CAST")
    private val STRINGS: Array<String> = loadStrings() as Array<String>

    /**
     * Detects if Toolbox can write to a local install of a product.
     */
    fun canWriteTo(item: InstalledItem): Boolean {
        // An item that was not detected counts as writable before any platform is checked.
        if (item.isNotDetected()) return true

        return when {
            // Windows counts as writable only with an uninstaller file. With none, the Mac and
            // Linux branches are false too, so the else branch returns false.
            SystemInfo.isWindows() && item.getUninstallerFile() != null -> true
            SystemInfo.isMac() -> true
            SystemInfo.isLinux() -> {
                val dir = File(item.getInstallPath())
                // Both the install directory and its parent must be writable, so a writable
                // directory under a read-only parent yields false.
                dir.canWrite() && dir.parentFile.canWrite()
            }
            else -> false
        }
    }

    /**
     * Shows an error when the install directory is missing, otherwise passes it to [FileUtils.deletePath].
     */
    private fun checkAppDir(item: FeedItem, appDir: File) {
        if (!appDir.exists()) {
            val errorMessage = STRINGS[0] + item.getDisplayName() + STRINGS[2]
            Dialogs.error(errorMessage)
        }
        // Deletion runs after the existence check whatever its outcome.
        FileUtils.deletePath(appDir)
    }

    // Unpacks the encoded string table: each chunk is prefixed by its length.
    private fun loadStrings(): Array<String?> {
        val table = arrayOfNulls<String>(3)
        var index = 0
        val data = ""
        val length = data.length
        // The first chunk's length is the code of a space, 32. So the first pass takes indices 0
        // to 31, reads the next length at 32, and the next chunk starts at 33.
        var chunk = ' '.code
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(120, prepare(data.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) {
                break
            }
            chunk = data[offset].code
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only single-character chunks get this extra XOR with 0x2a; longer ones reach decode
            // unchanged.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 111
                1 -> 10
                2 -> 90
                3 -> 43
                4 -> 83
                5 -> 107
                else -> 42
            }
            // Each character is XORed with the key XOR a mask chosen by position modulo 7, so
            // position 8 uses the mask for 1, which is 10.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
