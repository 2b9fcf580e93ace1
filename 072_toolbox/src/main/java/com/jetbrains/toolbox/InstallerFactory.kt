/*
 * Picks the platform-specific updater for a file and runs an external command found on the search
 * path, using a small XOR-decoded string table for its messages. The table is built once in the
 * initializer by the private prepare and decode helpers, and createInstaller reads its third entry
 * for the unsupported-platform error.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sG

object InstallerFactory {
    private val strings: Array<String>

    // The string table is decoded once when the class is loaded.
    init {
        // Each pass reads length-prefixed chunks: the character right after a chunk gives the next
        // chunk's length, and running past the end of the data ends the pass.
        val table = arrayOfNulls<String>(5)
        var index = 0
        var packed = ""
        var chunkLength = 7
        var key = 113
        var pos = -1
        var lastPart = false
        while (true) {
            pos++
            table[index++] = decode(key, prepare(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < packed.length) {
                chunkLength = packed[pos].code
                continue
            }
            // Exactly two passes run, the second with its own data, first length and key; after
            // the second pass the loop stops.
            if (lastPart) {
                break
            }
            lastPart = true
            packed = ""
            chunkLength = 10
            key = 58
            pos = -1
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
    }

    /**
     * Windows is checked before Linux and Linux before Mac; any other platform throws instead of
     * returning a default updater.
     */
    fun createInstaller(context: Context2, file: File): BaseUpdater {
        if (CurrentPlatform.isWindows()) {
            val windowsAppInstaller: BaseUpdater = WindowsAppInstaller(context, file)
            return windowsAppInstaller
        } else if (CurrentPlatform.isLinux()) {
            val shellIntegrationInstaller: BaseUpdater = ShellIntegrationInstaller(context, file)
            return shellIntegrationInstaller
        } else if (CurrentPlatform.isMac()) {
            val macAppInstaller: MacAppInstaller = MacAppInstaller(context, file)
            return macAppInstaller
        } else {
            throw IllegalStateException(strings[2])
        }
    }

    /**
     * Returns false without running anything when the command is not on the path; otherwise runs
     * it with the given arguments in the parent directory and returns true whatever the process
     * does.
     */
    fun deleteFiles(command: String, vararg args: String): Boolean {
        val executable: File? = AppDirs.findOnPath(command)
        if (executable == null) {
            return false
        }
        ProcessRunner.runWithMode(executable, sG.j(args), AppDirs.getParentDir())
        return true
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        // Only single-character chunks get this extra XOR with 0x32, on top of the positional XOR
        // applied in decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x32).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles every seven characters and is combined with the pass key, so with
            // key 113 the character at index 8 (8 % 7 = 1, mask 30) is XORed with 113 xor 30 =
            // 111.
            val mask = when (i % 7) {
                0 -> 75
                1 -> 30
                2 -> 123
                3 -> 77
                4 -> 104
                5 -> 30
                else -> 50
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
