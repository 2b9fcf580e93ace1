/*
 * Decodes a small string table once, when the companion object is first used, and picks the
 * platform-specific BaseInstaller for the running system. decodeStrings splits each encoded block
 * into length-prefixed segments through decodeBlock, then turns each segment into a string through
 * toChars and decode; createInstaller uses the table only for its unsupported-platform error.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.j

class InstallerFactory private constructor() {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two length-prefixed encoded blocks
        private fun decodeStrings(): Array<String> {
            // The size must equal the number of entries both blocks produce together, because the
            // unchecked cast below assumes no slot is left null.
            val table = arrayOfNulls<String>(5)

            // The second block continues filling at the index where the first one stopped.
            val count = decodeBlock("", 11, 55, table, 0)
            decodeBlock("", 4, 67, table, count)

            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each segment is preceded by a char holding its length; the first length is given
        private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // position starts at -1 so the increment at the top of the loop lands on 0, and later
            // steps past each length char. E.g. with firstLength 3 and a 7-char block whose char 3
            // has code 3, segments 0..2 and 4..6 are decoded and count grows by 2.
            var count = start
            var segmentLength = firstLength
            var position = -1

            while (true) {
                position++
                table[count++] = decode(key, toChars(block.substring(position, position + segmentLength)))
                position += segmentLength

                if (position >= block.length) {
                    return count
                }

                segmentLength = block[position].code
            }
        }

        private fun toChars(segment: String): CharArray {
            val chars = segment.toCharArray()

            if (chars.size < 2) {
                // Only a one-char segment gets this extra XOR, applied before decode.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }

            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with index % 7, so index 7 reuses the index-0 mask; each char is
                // XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 41
                    1 -> 82
                    2 -> 49
                    3 -> 84
                    4 -> 76
                    5 -> 110
                    else -> 75
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }

    fun createInstaller(commandLine: ReleaseMetadata, logFile: File): BaseInstaller {
        // Windows is tested first, then Linux, then Mac; any other system throws
        // IllegalStateException through error().
        val installer = when {
            SystemInfo.isWindows -> {
                WindowsStartupInstaller(commandLine, logFile)
            }

            SystemInfo.isLinux -> {
                LinuxUpdateInstaller(commandLine, logFile)
            }

            SystemInfo.isMac -> {
                ShellIntegrationSetup(commandLine, logFile)

            }

            else -> error(strings[4])
        }

        return installer
    }

    /**
     * Returns true if the executable was found and run
     */
    fun runExecutable(executable: String, vararg args: String): Boolean {
        val executableFile = ToolboxPaths.findExecutable(executable)

        // true only means the file was handed to ProcessTools.execute, and no result of that call
        // is checked; false means findExecutable returned null.
        if (executableFile != null) {
            ProcessTools.execute(executableFile, args.j(), ToolboxPaths.installRoot)

            return true
        }

        return false
    }
}
