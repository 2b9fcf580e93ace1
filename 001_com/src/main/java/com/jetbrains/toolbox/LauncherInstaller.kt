/*
 * Sets up the launcher's desktop entry and then runs an external tool on it. initialize copies a
 * bundled resource to the path given by DesktopEntryHandler.commandRunner, makes sure the tools
 * directory exists and calls install for it. install builds the enforced and customizable entry
 * maps, hands them to writeDesktopEntry and then runs the tool with a timeout. Text constants come
 * from a table built once in the companion object.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

class LauncherInstaller private constructor() {

    /**
     * Failures in the external tool step are caught and logged, but an exception from
     * writeDesktopEntry reaches the caller.
     */
    fun install(dir: File, minimized: Boolean) {
        val desktopEntryFile = File(dir, strings[5]).absolutePath
        // The environment variable named by table entry 24 overrides InstallPaths.versionsDir as
        // the prefix; minimized only picks the suffix.
        val appInstallRoot = System.getenv(strings[24]) ?: InstallPaths.versionsDir.absolutePath
        val launcherCommand = appInstallRoot + when {
            minimized -> strings[11]
            else -> strings[27]
        }

        val customDataDir = InstallPaths.stateDir.resolveChild(strings[17]).absolutePath

        // These values are enforced, so a differing stored value triggers a rewrite with them.
        val dotDesktopValues = mapOf(
            strings[29] to customDataDir,
            strings[39] to launcherCommand,
            strings[0] to strings[19],
            strings[25] to strings[16],
            strings[4] to strings[42],
            strings[31] to strings[2],
            strings[3] to strings[23],
            strings[26] to strings[8],
            strings[43] to strings[10],
            strings[22] to strings[36]
        )
        // These are written only where the file has no value for the key, so edits to those keys
        // survive later installs.
        val extraProps = mapOf(
            strings[21] to strings[28],
            strings[37] to strings[14],
            strings[30] to strings[40],
            strings[1] to strings[34]
        )
        DesktopEntryHandler.commandRunner.writeDesktopEntry(desktopEntryFile, dotDesktopValues, extraProps)
        Logger.info(strings[33] + desktopEntryFile)

        Logger.info(strings[32])
        try {
            val executable = InstallPaths.findExecutable(strings[7])
            if (executable == null) {
                // The throw lands in the catch below, so a missing executable is only logged.
                ErrorThrower.throwWithCause(string = strings[38])
            }
            val args = listOf(strings[9], strings[13], strings[12])
            ProcessRunner.runWithTimeout(executable, args)
        } catch (e: Throwable) {
            Logger.error(e, strings[20])
        }
    }

    fun initialize() {
        // The resource is copied to this path, replacing any file already there.
        val desktopEntryFile = File(DesktopEntryHandler.commandRunner.getDesktopEntryPath())
        try {
            // use closes both streams even when the copy fails, and any error is logged while
            // setup goes on.
            javaClass.getResourceAsStream(strings[18]).use {
                icon -> FileOutputStream(desktopEntryFile).use { out -> icon.copyTo(out) }
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[35])
        }

        val toolsDir = InstallPaths.toolsDir
        if (!toolsDir.exists()) {
            toolsDir.mkdirs()
        }
        install(toolsDir, false)

        // Runs cleanup even when writeDesktopEntry found nothing to change and returned before
        // making its own call.
        DesktopEntryHandler.commandRunner.cleanup()
    }
    companion object {
        // String table, decoded once at class load
        private val strings: Array<String> = decodeStrings()

        /**
         * This uses the same segment walk as DesktopEntryManager, with its own lengths, keys and
         * 44 entries.
         */
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(44)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 7
            var key = 110
            var index = -1
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 11
                key = 122
                index = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        /**
         * For example, position 3 takes mask 67, which is then XORed with the seed.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 7
                    1 -> 115
                    2 -> 40
                    3 -> 67
                    4 -> 95
                    5 -> 124
                    else -> 113
                }
                chars[position] = (chars[position].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
