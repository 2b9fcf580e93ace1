/*
 * Decides whether an installed item may be changed on the current platform, and deletes an
 * application directory after reporting when that directory is absent. A companion initializer
 * decodes three message strings once, when the class loads, and cleanAppDir builds its error text
 * from two of them. cleanAppDirStatic forwards to the private cleanup for callers that hold an
 * instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import java.io.File

class AppDirManager private constructor() {
    companion object {
        internal fun cleanAppDirStatic(manager: AppDirManager, item: AppManifest, appDir: File) {
            manager.cleanAppDir(item, appDir)
        }

        private val strings: Array<String>

        /**
         * Reads three pieces. The first is 15 chars starting at index 0. After each piece,
         * position points at a char whose code gives the next piece's length. For example, after
         * the first piece position is 15, encoded[15] gives the length, and the next piece starts
         * at 16. The cast assumes all three slots were filled.
         */
        init {
            val ss = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val encodedLength = "".length
            var pieceLength = '\u000f'
            var position = -1
            // The encoded text is a run of pieces, each prefixed by its length
            while (true) {
                position++
                ss[count++] = decode(46, unmask(encoded.substring(position, position + pieceLength.code)))
                position += pieceLength.code
                if (position >= encodedLength) {
                    break
                }
                pieceLength = encoded[position]
            }
            strings = ss as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            // Only one-char pieces get this extra XOR with 0x67 before decode applies its own
            // masks.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x67).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that cycles over seven values
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 28
                    2 -> 117
                    3 -> 72
                    4 -> 62
                    5 -> 31
                    else -> 103
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            // Interning returns the pooled instance, so equal decoded texts share one object.
            return String(cs).intern()
        }
    }

    /**
     * A true isNotDetected always allows changes. Otherwise Windows needs an uninstaller file,
     * macOS always allows it, and Linux needs both the install directory and its parent to be
     * writable. Any other platform denies it.
     */
    fun canModify(item: InstalledItem): Boolean = item.isNotDetected || when {
        PlatformInfo.isWindows && item.uninstallerFile != null -> true
        PlatformInfo.isMac -> true
        PlatformInfo.isLinux -> {
            val dirFile = File(item.installPath)
            dirFile.canWrite() && dirFile.parentFile.canWrite()
        }

        else -> false
    }

    /**
     * A missing directory is reported with the app id between two decoded texts. The recursive
     * delete runs afterwards only if report returns.
     */
    private fun cleanAppDir(item: AppManifest, appDir: File) {
        if (!appDir.exists()) {
            val message = strings[2] + item.appId + strings[0]
            ErrorReporter.report(message)
        }
        FileUtils.deleteRecursively(appDir)
    }
}
