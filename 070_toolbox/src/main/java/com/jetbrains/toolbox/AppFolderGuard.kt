/*
 * Decides whether an installed item's folder may be modified, and deletes an application directory
 * or reports through Failures when that directory does not exist. The constructor is private, so
 * instances can be made only from inside the class. The companion builds a string table once,
 * using mask and decode, and the failure message is built from its entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File

class AppFolderGuard private constructor() {

    /**
     * If isNotInstalling() returns true, the folder may always be modified; otherwise the answer
     * depends on the OS.
     */
    fun canBeModified(item: InstalledItem): Boolean {
        if (!item.isNotInstalling()) {
            // Windows needs an uninstallerFile, macOS always allows it, and Linux needs both the
            // install path and its parent directory to be writable; any other OS gets false.
            return (PlatformInfo.isWindowsOs() && item.uninstallerFile != null) || PlatformInfo.isMacOs() || (PlatformInfo.isLinuxOs() && with(File(item.installPath)) { canWrite() && parentFile.canWrite() })
        } else {
            return true;
        }
    }
    
    private fun deleteAppDir(item: PluginDescriptor, appDir: File) {
        // A missing directory is reported through Failures with the item's idField in the message,
        // and an existing one is removed by FileUtil.deleteApp.
        if (!appDir.exists()) {
            Failures.failWithAll("${strings[1]}${item.idField}${strings[0]}");
        } else {
            FileUtil.deleteApp(appDir);
        }
    }

    companion object {
        // String table, decoded chunk by chunk when the class is loaded.
        private val strings: Array<String> = run {
            val result = Array(3) { "" }
            var count = 0
            val encoded = ""
            var chunkLength = 15
            var pos = -1
            // Each chunk starts one character after the previous one ends, and the character in
            // between gives the next chunk's length: with length 15, pos goes -1 → 0, reads 0..15,
            // lands on 15, and the code of that character sets the next length, read from 16.
            while (true) {
                pos++
                result[count++] = decode(5, mask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) {
                    break
                }
                chunkLength = encoded[pos].code
            }
            result
        }

        /**
         * Only strings shorter than two characters are changed, by XOR of the first character with
         * 0x70; longer chunks pass through untouched.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed in place with key XOR a salt chosen by index mod 7; for example,
         * index 8 gives salt 71 and, with key 5, mask 5 xor 71 = 66.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 124
                    1 -> 71
                    2 -> 43
                    3 -> 58
                    4 -> 73
                    5 -> 126
                    else -> 112
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
