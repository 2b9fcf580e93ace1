/*
 * Installs the tool into a target directory and manages its startup entry, file registration and
 * URL opening, mostly by running external commands through PermissionManager.a with argument
 * lists. install first probes whether the target directory is writable. The result gates the
 * follow-up commands and picks the first argument of the final installer script, which runs in
 * both cases. Every path, argument and log text comes from the companion's string table, decoded
 * once when the class loads. That table is read in two parts, each with its own key, and XORed
 * with a mask that cycles by position.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ShellIntegration(commandLine: CommandLine, logFile: File) : ToolboxInstaller(commandLine, logFile) {
    override fun install(installTarget: String) {
        val parentDir = AppContext.instance.parentDir
        // Starts true and is cleared only when the probe write throws; it decides whether the
        // three setup commands run and which mode argument goes to the installer script.
        var launcherWasCreated = true
        val installDir = File(installTarget)
        val launchEntryPoint = FileUtils.resolveFile(installDir, strings[57])

        try {
            launchEntryPoint.writeText(strings[58])
        } catch (err: Throwable) {
            Logger.c("${strings[60]}$launchEntryPoint")
            launcherWasCreated = false
        }
        // The probe file is deleted whether or not the write succeeded, so no leftover remains in
        // the target directory.
        launchEntryPoint.delete()
        Logger.a("${strings[47]}$parentDir${strings[5]}$installTarget")
        if (launcherWasCreated) {
            try {
                Logger.info("${strings[23]}$installTarget")
                PermissionManager.a(File(strings[43]), listOf(strings[44], installTarget))
            } catch (err: Throwable) {
                Logger.c("${strings[19]}$installTarget ${err.message}")
                // Failure of this command or the next aborts the install through ErrorReporter,
                // before the installer script runs.
                ErrorReporter.throwWithCause("")
            }

            try {
                Logger.info("${strings[61]}${parentDir.absolutePath}${strings[56]}$installTarget")
                PermissionManager.a(
                        File(strings[20]), listOf(strings[45], parentDir.absolutePath, installTarget))
            } catch (err: Throwable) {
                Logger.c("${strings[0]}$parentDir${strings[56]}$installTarget${err.message}")
                ErrorReporter.throwWithCause("")
            }

            // Unlike the two commands above, a failure here is only logged and the install
            // continues.
            try {
                PermissionManager.a(File(strings[27]), listOf(strings[37], strings[9], installTarget))
            } catch (err: Throwable) {
                Logger.b("${strings[2]}$installTarget${strings[16]}${err.message}")
            }

            try {
                val updateInfoPath = FileUtils.resolveFile(File(installTarget), strings[38])
                if (updateInfoPath.exists()) {
                    updateInfoPath.delete()
                }
            } catch (err: Throwable) {
                Logger.a(err)
            }
        }

        try {
            // When the lookup returns null, a fixed path is used instead, so this step always has
            // an executable to try.
            var processedPath = AppContext.instance.findExecutable(strings[39])
            if (processedPath == null) {
                processedPath = File(strings[40])
            }
            PermissionManager.a(processedPath, listOf(installTarget))
        } catch (err: Throwable) {
            Logger.c("${strings[8]}${err.message}")
        }

        // The arguments are a mode chosen by launcherWasCreated, a constant and this process's id;
        // snapshot settings append one more.
        val shellInstallScripts = mutableListOf(
                if (launcherWasCreated) strings[25] else strings[28],
                strings[4],
                OsType.processId.toString()
        )
        if (settings.snapshot()) {
            shellInstallScripts.add(strings[21])
        }

        try {
            val installerPath = FileUtils.resolveFile(
                    FileUtils.resolveFile(FileUtils.resolveFile(installDir, strings[17]), strings[50]), strings[54])
            PermissionManager.a(installerPath, shellInstallScripts)
        } catch (err: Throwable) {
            Logger.c(strings[13])
            ErrorReporter.throwWithCause("")
        }

        // This is thrown only after the installer script has run, so a failed probe still launches
        // the script before reporting.
        if (!launcherWasCreated) {
            ErrorReporter.throwWithCause("${strings[34]}$installTarget")
        }
    }

    override fun uninstall() {
        setStartupEnabled(false)
    }

    override fun applyStartupSetting(runOnStartup: Boolean) {
        // A locked startup setting leaves the existing entry untouched.
        if (settings.isStartupLocked()) return

        setStartupEnabled(runOnStartup)
    }

    /**
     * Enabling creates the startup directory and writes an entry built from the updates directory
     * and two data-directory files; disabling deletes the entry.
     */
    override fun setStartupEnabled(enabled: Boolean) {
        val decodedStrings = ApplicationStrings.decodedStrings
        val userHome = AppContext.instance.userHome
        val startupDir = FileUtils.resolveFile(FileUtils.resolveFile(userHome, strings[22]), strings[7])
        val startupEntry = FileUtils.resolveFile(startupDir, strings[48])
        if (enabled) {
            startupDir.mkdirs()
            Logger.info("${strings[42]}$startupEntry")
            startupEntry.writeText(strings[10] +
                    AppContext.instance.updatesDir +
                    strings[32] +
                    FileUtils.resolveFile(DataDirectory.dataDir, strings[3]) +
                    strings[51] +
                    FileUtils.resolveFile(DataDirectory.dataDir, strings[14]) +
                    strings[52])
            if (decodedStrings == null) return
        }
        Logger.info("${strings[49]}$startupEntry")
        startupEntry.delete()
    }

    override fun registerFile(filename: String) {
        // The filename is embedded in the script text and followed by a closing quote before being
        // handed to runScript.
        runScript("${strings[35]}$filename\"")
    }

    override fun openFile(filename: String) {
        ToolboxInstaller.launchTool(strings[26], strings[53], filename)
    }

    override fun openUrl(url: String) {
        // tryLaunchTool yields true when the launch was handled; only on false does the code log
        // and fall back to the superclass.
        ToolboxInstaller.tryLaunchTool(strings[6], url).run {
            if (this) {
                return
            }
        }
        Logger.info("${strings[46]}$url${strings[31]}")
        super.openUrl(url)
    }

    override fun getInstallerName(): String {
        return strings[24]
    }

    override fun createInstaller(channelSettings: ChannelSettings, settingsManager: SettingsManager): SettingsPage {
        // The update page is rooted in a directory two levels under the user home.
        return UpdateInstaller(FileUtils.resolveFile(FileUtils.resolveFile(AppContext.instance.userHome, strings[1]), strings[15]), channelSettings, settingsManager)
    }

    private fun runScript(script: String) {
        PermissionManager.a(File(strings[30]), listOf(strings[18], script))
    }

    companion object {
        // encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Sized for the total number of chunks in both parts; the final cast assumes every
            // slot was filled.
            val result = arrayOfNulls<String>(62)
            var count = 0
            var data = ""
            var length = data.length
            // Lengths are self-describing: with index starting at -1 and a first length of 29, the
            // first chunk covers 0 until 29 and index becomes 29. When that is still inside data,
            // data[29] gives the next length, and that chunk starts at 30.
            var chunkLength = '\u001d'.code
            var key = 101
            var index = -1
            var secondPart = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                // the table is stored in two parts with different keys
                secondPart = true
                // The second part restarts with its own first length of 26 and key 90.
                data = ""
                length = data.length
                chunkLength = '\u001a'.code
                key = 90
                index = -1
            }
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x48 before the regular decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions; with key 101, position 0 is XORed with
                // 101 xor 38 = 67.
                val mask = when (index % 7) {
                    0 -> 38
                    1 -> 56
                    2 -> 55
                    3 -> 93
                    4 -> 92
                    5 -> 79
                    else -> 72
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
