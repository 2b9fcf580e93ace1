/*
 * Windows BaseInstaller that swaps the binary under ToolboxPaths.binDir for a fresh copy of the
 * install root and wires up the shell: desktop shortcut, URL scheme, registry path and HKCU keys
 * through WindowsShell. install runs replaceBinary, then always calls installBinary with the
 * outcome. replaceBinary works through two sibling paths built from the binary's path: a staging
 * copy and a fallback slot for the old binary. The fallback slot is what lets a failed final move
 * be rolled back. It uses the same table-decoding scheme as InstallerFactory, with its own keys
 * and masks.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class WindowsStartupInstaller(
    commandLine: ReleaseMetadata,
    logFile: File
) : BaseInstaller(commandLine, logFile) {

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two length-prefixed encoded blocks
        private fun decodeStrings(): Array<String> {
            // Must match the total entry count of both blocks; indexes used below go up to 42.
            val table = arrayOfNulls<String>(43)

            val count = decodeBlock("", 44, 74, table, 0)
            decodeBlock("", 10, 38, table, count)

            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each segment is preceded by a char holding its length; the first length is given
        private fun decodeBlock(block: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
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
                chars[0] = (chars[0].code xor 0x76).toChar()
            }

            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 28
                    2 -> 84
                    3 -> 118
                    4 -> 30
                    5 -> 7
                    else -> 118
                }

                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }
    }

    override fun install(installTarget: String) {
        // success only reflects whether replaceBinary threw, since it returns true whenever it
        // returns; every Throwable is caught and logged with its message.
        val success = try {
            replaceBinary(targetFile)
            true
        } catch (error: Throwable) {
            Logger.error(error, strings[18] + error.message)
            false
        }

        // Called on both outcomes, before any fatal report, so installBinary sees the failure flag
        // too.
        installBinary(targetFile, success)

        if (!success) {
            reportFatalError(strings[28])
        }
    }

    /**
     * A getter, so the path is resolved again against binDir on every access.
     */
    private val targetFile: File
        get() = resolveChild(ToolboxPaths.binDir, strings[38])

    override fun cleanup() {
        WindowsShell.removeDesktopShortcut()
        WindowsShell.removeRegistryPath()
        WindowsShell.unregisterUrlScheme(strings[4])
        WindowsShell.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[0])
        WindowsShell.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[21])
    }

    override fun applyStartupSetting(runOnStartup: Boolean) {
        // When snapshot() is true, no shortcut, URL scheme or startup change is made at all.
        if (settings.snapshot()) {
            return
        }

        WindowsShell.createDesktopShortcut()
        WindowsShell.registerUrlScheme(strings[36], SystemInfo.systemDataDirectory)

        setStartupEnabled(runOnStartup)
    }

    override fun setStartupEnabled(enabled: Boolean) {
        if (enabled) {
            WindowsShell.updateRegistryPath()
        } else {
            WindowsShell.removeRegistryPath()
        }
    }

    override fun registerFile(filename: String) {
        val executable = ToolboxPaths.findExecutable(strings[7])

        // If the executable is missing, only a log entry is written and nothing is revealed.
        if (executable == null) {
            Logger.b(strings[3])

            return
        }

        // canonicalPath makes a relative name absolute and resolves "." and ".." segments before
        // it is passed to Explorer.
        val normalizedFile = File(filename).canonicalPath

        WindowsShell.revealInExplorer(normalizedFile)
    }

    override fun openUrl(url: String) {
        // The URL is wrapped in a closing quote after strings[41]. The base implementation is used
        // only when runExecutable returns false, i.e. the executable was not found.
        val didEscalate = BaseInstaller.runExecutable(strings[26], strings[31], strings[41] + url + '"')

        if (didEscalate)
            return

        Logger.info(strings[6] + url + strings[24])

        super.openUrl(url)
    }

    override fun getName(): String = strings[16]

    override fun createInstaller(
        channelSettings: ChannelSettingsStore,
        settingsManager: SettingsManager
    ): AbstractItemCache = ChannelLinks(strings[2], channelSettings)

    /**
     * installTarget is binPath plus one suffix and holds the staged copy; fallBackOldFile is
     * binPath plus another suffix and receives the current binary until the swap succeeds.
     */
    private fun replaceBinary(bin: File): Boolean {
        val binPath = bin.absolutePath
        Logger.info(strings[22] + ToolboxPaths.installRoot + strings[27] + binPath)

        //replace the old file with the new one
        val installTarget = File(binPath + strings[17])
        // fallback old file
        val fallBackOldFile = File(binPath + strings[20])

        // Any leftover fallback from an earlier run is removed first, so the later move of bin
        // into it has a free destination.
        if (fallBackOldFile.exists()) {
            Logger.info(strings[23] + fallBackOldFile.absolutePath + strings[25])

            val message = strings[29]

            try {
                deletePath(fallBackOldFile)
            } catch (e: Throwable) {
                reportFatalError(message + strings[35] + e.message, e)
            }
        }

        val emptyMessage = strings[30]

        try {
            // The fallback path is created and deleted again; a throw from either step is reported
            // with the same message as the staging failures.
            fallBackOldFile.mkdirs()

            deletePath(fallBackOldFile)
        } catch (e: Throwable) {
            reportFatalError(emptyMessage + strings[42] + e.message, e)
        }

        // A stale staging copy is cleared so copyTree starts from an empty destination.
        if (installTarget.exists()) {
            Logger.info(strings[33] + installTarget.absolutePath + strings[40])

            val message = strings[30]

            try {
                deletePath(installTarget)
            } catch (e: Throwable) {
                reportFatalError(message + strings[42] + e.message, e)
            }
        }

        // stage a copy of the install root next to the binary
        val destination = installTarget
        val message = strings[30]

        try {
            copyTree(ToolboxPaths.installRoot, destination)
        } catch (e: Throwable) {
            reportFatalError(message + strings[42] + e.message, e)
        }

        if (bin.exists()) {
            var moved = false

            // 0..5 is inclusive, so up to 6 attempts are made with a 1 ms pause after each
            // failure; the break stops at the first success, and moved stays false only if all 6
            // throw.
            for (i in 0..5)
                try {
                    moveFile(bin, fallBackOldFile)

                    moved = true
                    break
                } catch (error: Throwable) {
                    Thread.sleep(1)
                }

            if (!moved) {
                reportFatalError(strings[37] + bin.absolutePath + strings[13] + fallBackOldFile.absolutePath + strings[14])
            }
        }

        try {
            // If this final move throws, the old binary is moved back from the fallback before the
            // failure is reported, restoring the previous install.
            moveFile(installTarget, bin)
        } catch (e: Throwable) {
            // revert old installation
            moveFile(fallBackOldFile, bin)
            reportFatalError(strings[9] + installTarget.absolutePath + strings[13] + bin.absolutePath + strings[11])
        }

        val currentInstaller = fallBackOldFile

        // Removes the old binary kept in the fallback slot, now that the staged copy occupies bin.
        deletePath(currentInstaller)

        Logger.info(strings[12] + bin + strings[15])

        return true
    }
}
