/*
 * Picks a platform-specific package installer and runs helper executables that are found on the
 * path. A table of strings is built once, when the object initialises, and supplies the text that
 * this code passes on, such as the exception message for an unknown platform. The table's decoder
 * runs each chunk through toChars and then through decode, and stores the results in order.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.sF

object InstallerFactory {

    private val strings: Array<String>

    /**
     * The loop reads the chunks in sequence, and every chunk after the first is preceded by one
     * character whose code gives that chunk's length. When the first block has no data left, the
     * loop switches to a second block that has its own first length and key. It stops once that
     * block has no data left either.
     */
    init {
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 11
        var offset = -1
        var key = 8
        var lastPart = false
        while (true) {
            offset++
            decoded[count++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                // Each following chunk is prefixed with its length
                chunkLength = data[offset].code
                continue
            }
            if (lastPart) {
                break
            }
            // The second block of the table uses another key
            data = ""
            length = data.length
            chunkLength = 4
            offset = -1
            key = 65
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * The platform checks run in this order: Windows, then Linux, then Mac, and the first match
     * wins. If no check matches, the method throws instead of returning a default.
     */
    fun createInstaller(settings: UpdateSettings, buildLocator: File): AbstractPackageInstaller {
        return if (PlatformInfo.instance.isWindows) {
            UpdateInstaller2(settings, buildLocator)
        } else if (PlatformInfo.instance.isLinux) {
            SelfUpdater(settings, buildLocator)
        } else if (PlatformInfo.instance.isMac) {
            SelfUpdater2(settings, buildLocator)
        } else {
            throw IllegalStateException(strings[2])
        }
    }

    /**
     * Returns false without launching anything when the executable isn't on the path. Otherwise it
     * returns true once the launch call returns, and it never looks at the launched process's
     * result.
     */
    fun installFiles(executableName: String, vararg arguments: String): Boolean {
        val localAddonScript: File? = AppPaths.instance.findOnPath(executableName)
        if (localAddonScript != null) {

            ProcessLauncher.executeWithCallbacks(localAddonScript,
                sF.j(arguments),
                AppPaths.instance.installRootDir)

            return true
        } else {
            return false
        }
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor salt, and the salt repeats every 7 indices. For
     * example, with key 8 at index 8, the salt is 89 (because 8 % 7 = 1), so the character is
     * XORed with 8 xor 89 = 81.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 1
                1 -> 89
                2 -> 111
                3 -> 119
                4 -> 77
                5 -> 111
                else -> 82
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
