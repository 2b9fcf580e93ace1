/*
 * Implements an installer subclass that manages a startup entry file, registers paths and URLs,
 * builds an AppInstaller and installs the app into a chosen directory. installFromPath first
 * probes the target with a test write, and that single flag decides whether the external copy
 * steps run, which argument starts the installed launcher, and whether the method ends with an
 * error report. All literal text comes from the companion's string table, which is filled once
 * during class initialization before any member can use it.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.XF
import kotlin.h.u_
import org.tinylog.b.VX

class DesktopIntegration(commandLine: LaunchOptions, logFile: File): ToolboxInstaller2(commandLine, logFile) {

    override val appName: String
        get() = strings[20]

    /**
     * Enabling writes an entry whose content joins the tools directory and two paths under the
     * data directory, then returns early only when a user name exists; disabling skips straight to
     * deleting the entry.
     */
    override fun setAutoStart(enabled: Boolean) {
        val username = Environment.getUserName()
        val userHomeDir = AppPaths.getHomeDir()
        val startupDir = FileUtils.resolveChild(FileUtils.resolveChild(userHomeDir, strings[12]), strings[11])
        val startupFile = FileUtils.resolveChild(startupDir, strings[17])
        if (enabled) {
            // mkdirs creates any missing parents and its result is ignored, so a failure shows up
            // only when the entry is written.
            startupDir.mkdirs()
            VX.b(strings[5] + startupFile)
            u_.a(startupFile,
                strings[33] + AppPaths.getToolsDir() + strings[7] +
                        FileUtils.resolveChild(DataDirLocator.getDataDir(), strings[13]) + strings[10] +
                        FileUtils.resolveChild(DataDirLocator.getDataDir(), strings[54]) + strings[1])
            // Without a known user name the freshly written entry is removed again below
            if (username != null) {
                return
            }
        }
        VX.b(strings[46] + startupFile)
        startupFile.delete()
    }

    override fun registerPath(filename: String) {
        // The script text is a table prefix, then the filename, then a trailing double quote.
        runScript(strings[55] + filename + '"')
    }

    override fun checkUrl(url: String) {
        // An already registered URL returns here, so the superclass check runs only for
        // unregistered ones.
        if (helper.isUrlRegistered(strings[52], url)) {
            return
        }
        VX.b(strings[53] + url + strings[25])
        super.checkUrl(url)
    }

    override fun registerUrl(filename: String) {
        helper.writeOption(strings[22], strings[48], filename)
    }

    private fun runScript(script: String) {
        // The script is passed as one argument after a fixed first argument.
        ProcessHelper.runProcess(File(strings[16]), listOf(strings[0], script))
    }

    override fun createUpdater(channelSettings: SettingsStore, settingsManager: Downloader): ItemParser {
        // The updater's directory is always two fixed levels below the home directory.
        val appDirectory = FileUtils.resolveChild(FileUtils.resolveChild(AppPaths.getHomeDir(), strings[27]),
            strings[18])
        return AppInstaller(appDirectory, channelSettings, settingsManager)
    }

    override fun installFromPath(installTarget: String) {
        val appRootDir = AppPaths.getAppRootDir()
        // Stays true unless the probe write below throws.
        var writable = true
        val targetDir = File(installTarget)
        // The probe file is deleted whether or not the write succeeded; File.delete just returns
        // false if nothing was created.
        val testRootFile = FileUtils.resolveChild(targetDir, strings[3]);
        try {
            u_.a(testRootFile, strings[38])
        } catch (e: Throwable) {
            VX.d(strings[39] + testRootFile);
            writable = false
        }

        testRootFile.delete()

        VX.a(strings[34] + appRootDir + strings[14] + installTarget)

        // Only a writable target gets the two external process steps; if either fails, an error is
        // reported and the method throws, so the second step never runs after a failed first.
        if (writable) {
            try {
                VX.b(strings[56] + installTarget)
                ProcessHelper.runProcessWithTimeout(File(strings[32]), listOf(strings[42], installTarget))
            } catch (e: Throwable) {
                VX.d(strings[24] + installTarget + ' ' + e.message)
                ErrorReporter.reportError("");
                throw XF();
            }

            try {
                VX.b(strings[21] + appRootDir.absolutePath + strings[36] + installTarget)
                ProcessHelper.runProcessWithTimeout(File(strings[44]), listOf(strings[45],
                    appRootDir.absolutePath, installTarget))
            } catch (e: Throwable) {
                VX.d(strings[30] + appRootDir + strings[36] + installTarget + e.message)
                ErrorReporter.reportError("");
                throw XF();
            }

            try {
                // Cleanup is best effort: File.delete removes only an empty directory, and any
                // error here is caught without stopping the install.
                val metaFolder = FileUtils.resolveChild(File(installTarget), strings[23])
                if (metaFolder.exists()) {
                    metaFolder.delete()
                }
            } catch (e: Throwable) {
                VX.a(e)
            }
        }

        try {
            // When no executable is found, a fixed path from the table is used; failures running
            // it are caught and ignored.
            val gatewayPath = AppPaths.findExecutable(strings[41]) ?: File(strings[29])

            ProcessHelper.runProcess(gatewayPath, listOf(installTarget))
        } catch (e: Throwable) {
            VX.d(strings[19] + e.message)
        }

        // For example, with process id 4321 the list holds a writability-dependent flag, a fixed
        // argument and "4321", and a portable build adds a fourth entry.
        val args = mutableListOf(if (writable) strings[51] else strings[31], strings[6],
            Instance.processId.toString())

        if (myChannel.isPortableBuild()) {
            args.add(strings[28])
        }

        try {
            // The launcher sits three fixed levels below the target directory.
            ProcessHelper.runProcess(FileUtils.resolveChild(FileUtils.resolveChild(
                FileUtils.resolveChild(targetDir, strings[9]), strings[26]), strings[8]), args)
        } catch (e: Throwable) {
            VX.d(strings[50])
            ErrorReporter.reportError("")
            throw XF()
        }

        // A non-writable target still ends in an error report and a throw, but only after the
        // launcher has been started.
        if (!writable) {
            ErrorReporter.reportError(strings[4] + installTarget)
            throw XF();
        }

    }

    override fun uninstall() {
        // Uninstalling only removes the startup entry.
        setAutoStart(false)
    }

    override fun applyStartupSetting(runOnStartup: Boolean) {
        // We don't apply changes to startup if startup item is locked
        if (!myChannel.isStartupLocked) {
            setAutoStart(runOnStartup)
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String>

        init {
            // Two encoded blocks are read chunk by chunk into 57 slots, and each chunk's length is
            // the character that follows the previous chunk. The first block starts with key 61
            // and length 2, and the second starts with key 80 and length 48.
            val decoded = arrayOfNulls<String>(57)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 2
            var position = -1
            var key = 61
            var secondPart = false
            while (true) {
                // Starting at -1 makes the first chunk begin at index 0, and later increments step
                // past each length character.
                position++
                decoded[count++] = decode(key, prepare(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // Switch over to the second encoded block
                secondPart = true
                data = ""
                length = data.length
                chunkLength = '0'.code
                position = -1
                key = 80
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra XOR with 0x57 before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. For example, index 8 gives 8 % 7 = 1,
                // so mask 121, and with key 61 the character is XORed with 61 xor 121 = 68.
                val mask = when (index % 7) {
                    0 -> 62
                    1 -> 121
                    2 -> 49
                    3 -> 12
                    4 -> 69
                    5 -> 13
                    else -> 87
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
