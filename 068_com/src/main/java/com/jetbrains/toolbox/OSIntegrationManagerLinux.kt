/*
 * Installs, launches and integrates the application on Linux desktops. install copies the running
 * executable into a bin directory under the app-local data location, and ensureOSIntegration calls
 * it whenever the executable is not already under that directory. Otherwise ensureOSIntegration
 * writes a desktop entry and icon before deferring to the base class. The remaining overrides open
 * files, URLs and proxy settings by launching the first desktop tool found. Every literal comes
 * from two string tables that the companion decodes once, at class load, and all other members
 * read by index.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(
    commandLine: CommandLine,
    logFile: File,
    private val executable: String = System.getenv(strings[53]) ?: StandardPaths.getApplicationFile().absolutePath,
) : OSIntegrationManagerImpl(commandLine, logFile) {
    override fun install(installTarget: String) {
        val binDirectory = binDir
        binDirectory.mkdir()

        // An empty target means installing under the application file's own name inside the bin
        // directory.
        val target = if (installTarget.isNotEmpty()) {
            // Wait while a process is still found for the install target
            var remainingWait = 3000
            // Each pass sleeps one second but subtracts only 500 from the budget of 3000, so the
            // loop waits at most six passes, about six seconds, and then proceeds even if a
            // process is still found.
            while (remainingWait > 0 && Processes.scanProcPidCwd(listOf(installTarget))) {
                Thread.sleep(1000L)
                remainingWait -= 500
            }
            installTarget
        } else {
            (binDirectory / StandardPaths.getApplicationFile().name).absolutePath
        }
        Logger.info(strings[55] + target)

        // Copying to a sibling temporary path first means the existing target is deleted only
        // after a full copy exists.
        val tempTargetPath = target + strings[33]
        var overwriteSuccessful = true
        try {
            File(executable).copyRecursively(File(tempTargetPath), true)
        } catch(e: Throwable) {
            Logger.error(strings[30] + executable + strings[38] + tempTargetPath)
            overwriteSuccessful = false
        }

        val targetFile = File(target)

        // Each later step runs only if the previous one succeeded, so a failed copy leaves the old
        // target untouched.
        if(overwriteSuccessful && targetFile.exists()) {
            overwriteSuccessful = targetFile.delete()
            if(!overwriteSuccessful) {
                Logger.error(strings[0] + target)
            }
        }

        if(overwriteSuccessful) {
            overwriteSuccessful = File(tempTargetPath).renameTo(targetFile)
            if(!overwriteSuccessful) {
                Logger.error(strings[50] + tempTargetPath + strings[56] + target)
            }
        }

        // Runs even after a failure, so whichever file sits at the target path is marked
        // executable.
        targetFile.setExecutable(true)
        // Reads binDir again, and the directory now exists after the mkdir above, so its real path
        // can resolve this time. The product is launched before the failure is reported.
        runProduct(binDir, overwriteSuccessful)

        if(!overwriteSuccessful) {
            errorResult(strings[11])
        }
    }

    override fun uninstall() {
        val desktopFile = StandardPaths.getApplicationsLocationFile() / strings[37]
        // Removes the autostart entry first, then deletes the desktop entry from the applications
        // location.
        ensureAutorun(false)

        desktopFile.delete()
    }

    override fun ensureOSIntegration(runOnStartup: Boolean) {
        if (commandLine.isUpdateFailed() || Build.isSNAPSHOT) return
        val binDirPath = binDir.absolutePath
        // This is a plain string-prefix test against the resolved bin directory. An executable
        // outside it triggers a self-install, and the exception then ends the current startup.
        if (!executable.startsWith(binDirPath)) {
            Logger.info(strings[6])
            install(commandLine.getInstallTarget())
            throw OSIntegrationManagerImpl.ExitAfterStartupTaskPerformedException(strings[17]);
        } else {
            installDesktopFile()
        }
        super.ensureOSIntegration(runOnStartup)
    }

    override fun ensureAutorun(enabled: Boolean) {
        if (Build.isSNAPSHOT) return
        if (enabled) {
            // Enabling creates the autostart directory if needed and writes a desktop entry there
            // with the minimized flag set.
            val autostartDir = StandardPaths.getConfigLocationFile() / strings[44]
            if (!autostartDir.exists()) {
                autostartDir.mkdir()
            }
            installDesktopFileTo(autostartDir, true)
        } else {
            (StandardPaths.getConfigLocationFile() / strings[40] / DesktopFilename).delete()
        }

    }

    override fun openFile(filename: String) {
        // The first tool found receives the file itself. The second tool found receives only its
        // parent directory. If neither is found, nothing is opened.
        StandardPaths.findExecutable(strings[20])?.let {
            Processes.forkProcessNoWait(it, listOf(filename), null, null, Processes.RunAsMode.RunAsUser)
            return
        }

        StandardPaths.findExecutable(strings[45])?.let {
            Processes.forkProcessNoWait(it, listOf(File(filename).parent), null, null, Processes.RunAsMode.RunAsUser)
            return
        }
    }

    override fun openUrl(url: String) {
        // Tries one system executable first, and a second one only on desktops whose name contains
        // strings[46]. If both fail, it logs and falls back to the base implementation.
        if (OSIntegrationManagerImpl.tryRunSystemExecutable(strings[41], url)) return
        if (OS.getXdgCurrentDesktop().contains(strings[46], ignoreCase = true)) {
            if (OSIntegrationManagerImpl.tryRunSystemExecutable(strings[29], url)) return
        }
        Logger.info(strings[10] + url + strings[13])
        super.openUrl(url)
    }

    companion object {
        // Strings are stored encoded and decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings(
            59, "", '\u0011', 89, "", '\u0007', 9, 0x77, intArrayOf(4, 27, 8, 90, 34, 126, 119)
        )
        /**
         * A second table, decoded with its own lengths and keys, that the companion functions
         * read.
         */
        private val companionStrings: Array<String> = decodeStrings(
            46, "", '\u001a', 79, "", '\u0011', 3, 0x5c, intArrayOf(51, 89, 91, 87, 13, 10, 92)
        )

        @JvmField
        val DesktopFilename: String = strings[15]

        fun installDesktopFileTo(dir: File, minimized: Boolean) {
            val targetDestination = File(dir, companionStrings[30])
            val targetAbsolutePath = targetDestination.absolutePath
            val targetPath = System.getenv(companionStrings[26]) ?: StandardPaths.getApplicationFile().absolutePath
            // The minimized flag selects which of two suffixes is appended to the executable path
            // written into the entry.
            val targetWithSafe = targetPath + if (minimized) companionStrings[4] else companionStrings[27]
            val iniFilePath = (StandardPaths.getAppLocalDataLocationFile() / companionStrings[24]).absolutePath
            val settings = mutableMapOf(
                companionStrings[9] to iniFilePath,
                companionStrings[40] to targetWithSafe,
                companionStrings[22] to companionStrings[5],
                companionStrings[42] to companionStrings[16],
                companionStrings[18] to companionStrings[1],
                companionStrings[25] to companionStrings[44],
                companionStrings[10] to companionStrings[7],
                companionStrings[23] to companionStrings[12],
                companionStrings[14] to companionStrings[32],
                companionStrings[3] to companionStrings[35],
            )
            val actions = mapOf(
                companionStrings[15] to companionStrings[31],
                companionStrings[28] to companionStrings[39],
                companionStrings[43] to companionStrings[17],
                companionStrings[11] to companionStrings[8],
            )
            // The entry is built from the settings and actions maps and written to the given
            // directory under a fixed file name.
            OSLinksLinux.Companion.writeDesktopFile(targetAbsolutePath, settings, actions);
            Logger.info(companionStrings[6] + targetAbsolutePath)

            Logger.info(companionStrings[34])

            // A missing tool goes to errorResult. Anything thrown in this block is only logged, so
            // writing the entry still counts as done.
            try {
                val tool = StandardPaths.findExecutable(companionStrings[19])
                    ?: errorResult(companionStrings[33])
                Processes.executeProcessAndWait(tool, listOf(companionStrings[13], companionStrings[2], companionStrings[0]))
            } catch (e: Throwable) {
                Logger.error(e, companionStrings[41])
            }
        }

        fun installDesktopFile() {
            val toolboxIcon = File(OSLinksLinux.Companion.iconFilename)
            try {
                // Restores owner write access to an existing read-only icon so it can be
                // overwritten.
                if (toolboxIcon.exists() && !toolboxIcon.canWrite()) {
                    toolboxIcon.setWritable(true, true)
                }

                // A missing resource throws here. The catch below only logs it, and the desktop
                // entry is still written.
                val inputStream = this::class.java.getResourceAsStream(companionStrings[45])!!
                inputStream.use { input ->
                    FileOutputStream(toolboxIcon).use { output ->
                        input.copyTo(output)
                    }
                }
                // Leaves the icon readable by everyone, writable only by its owner and not
                // executable.
                toolboxIcon.setReadable(true, false)
                toolboxIcon.setWritable(true, true)
                toolboxIcon.setExecutable(false, false)

            } catch (e: Throwable) {
                Logger.error(e, companionStrings[37])
            }
            val dir = StandardPaths.getApplicationsLocationFile()
            if (!dir.exists()) {
                dir.mkdirs()
            }
            installDesktopFileTo(dir, false)
            OSLinksLinux.Companion.updateIconCache()
        }

        /**
         * Launches the first executable found by StandardPaths.findExecutable with the given
         * arguments. If none is found, it launches the first name inside the directory named by
         * companionStrings[38]. An empty list throws on first().
         */
        fun runSystemExecutable(executables: List<String>, arguments: List<String> = emptyList()) {
            for (executable in executables) {
                StandardPaths.findExecutable(executable)?.let {
                    Processes.forkProcessNoWait(it, arguments, null, null, Processes.RunAsMode.RunAsUser)
                    return
                }
            }

            val executable = File(companionStrings[38], executables.first())
            Processes.forkProcessNoWait(executable, arguments, null, null, Processes.RunAsMode.RunAsUser)
        }

        private fun decodeStrings(
            count: Int,
            first: String,
            firstLength: Char,
            firstKey: Int,
            second: String,
            secondLength: Char,
            secondKey: Int,
            singleCharMask: Int,
            keys: IntArray,
        ): Array<String> {
            // Both segments together must yield exactly count entries. Extra entries overflow the
            // array, and unfilled slots remain null despite the cast below.
            val result = arrayOfNulls<String>(count)
            val next = decodeSegment(first, firstLength, firstKey, singleCharMask, keys, result, 0)
            decodeSegment(second, secondLength, secondKey, singleCharMask, keys, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each entry is preceded by its length, except the first, whose length is given
        private fun decodeSegment(
            blob: String,
            initialLength: Char,
            key: Int,
            singleCharMask: Int,
            keys: IntArray,
            target: Array<String?>,
            start: Int,
        ): Int {
            var index = start
            // Starting at -1 lets the increment at the top of the loop skip each length character.
            // The first entry has no length character, so it starts at 0.
            var position = -1
            var length = initialLength.code
            while (true) {
                position++
                target[index++] = decode(blob.substring(position, position + length), key, singleCharMask, keys)
                // Worked trace: with initial length 3, entry one is positions 0–2. Position then
                // becomes 3, the length character stored there, say 2, is read, and entry two is
                // 4–5. At position 6, the end of a 6-character blob, the loop returns the next
                // free index.
                position += length
                if (position >= blob.length) {
                    return index
                }
                length = blob[position].code
            }
        }

        private fun decode(encoded: String, key: Int, singleCharMask: Int, keys: IntArray): String {
            val chars = encoded.toCharArray()
            // Single-character entries get an extra XOR with singleCharMask before the general
            // step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (i in chars.indices) {
                // Each character is XORed with the segment key combined with keys[i % 7], so keys
                // needs at least seven values.
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Recomputed on every access. toRealPath resolves symlinks but fails when the directory does
     * not exist, and in that case the unresolved path is returned.
     */
    private val binDir: File
        get() {
            val path = StandardPaths.getAppLocalDataLocationFile() / strings[49]
            val binDir = try {
                val realPath = path.toPath().toRealPath().toFile()
                Logger.info(strings[19] + realPath)
                realPath
            } catch (e: Throwable) {
                Logger.info(strings[28] + e.message)
                path
            }
            return binDir
        }

    override fun openSystemProxySettings() {
        // An unset variable becomes an empty string, which falls through to the warning unless one
        // of the comparisons below matches it.
        val xdgCurrentDesktop: String = System.getenv(strings[26]) ?: ""
        when {
            xdgCurrentDesktop.startsWith(strings[47]) -> runSystemExecutable(listOf(strings[2]), listOf(strings[57]))
            // Branches listing two executables use the second only when the first is not found.
            xdgCurrentDesktop.contains(strings[22], ignoreCase = true) -> runSystemExecutable(listOf(strings[3], strings[21]), listOf(strings[4]))
            xdgCurrentDesktop == strings[58] -> runSystemExecutable(listOf(strings[42]), listOf(strings[4]))
            xdgCurrentDesktop == strings[35] -> runSystemExecutable(listOf(strings[39], strings[34]), listOf(strings[12]))
            xdgCurrentDesktop == strings[8] -> runSystemExecutable(listOf(strings[31]))
            else -> Logger.warn(strings[9] + xdgCurrentDesktop)
        }
    }

    override val fileManagerName: String
        get() {
            val fileManager = StandardPaths.findExecutable(strings[43])
            // Returns one of two names, depending on whether the looked-up executable exists as a
            // regular file.
            return if (fileManager != null && fileManager.isFile && fileManager.exists()) {
                strings[5]
            } else {
                strings[54]
            }
        }

    override fun createActivationHandler(
        channelSettings: ChannelSettingsManagerBase,
        settingsManager: SettingsManager,
    ): OSLinksLinux {
        // The handler is rooted at the same applications location where installDesktopFile writes
        // its entry.
        return OSLinksLinux(StandardPaths.getApplicationsLocationFile().path, channelSettings)
    }
}
