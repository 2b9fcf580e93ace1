/*
 * Sets up shell integration in a target directory and manages a login startup script. `install`
 * first checks that the target is writable by writing and then deleting a test file. Only if that
 * succeeds does it run three external commands and remove a leftover file. In every case it then
 * runs a looked-up executable and launches a program inside the target, passing the current
 * process id. The startup script under the toolbox home is written or deleted by
 * `setStartupEnabled`. All literal text comes from `strings32`, which the companion `init` decodes
 * once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class ShellIntegrationSetup(commandLine: ReleaseMetadata, logFile: File) : BaseInstaller(commandLine, logFile) {
    override fun install(installTarget: String) {
        val toolboxRoot = ToolboxPaths.toolboxRoot
        var success = true
        val targetDir = File(installTarget)
        // Probe whether the target directory is writable
        val tempScript = targetDir.resolveChild(strings32[30])
        try {
            tempScript.writeText(strings32[21])
        } catch (e: Throwable) {
            Logger.c(strings32[28] + tempScript)
            success = false
        }
        // The delete runs whatever the write outcome was, and `File.delete` just returns false
        // when nothing was written.
        tempScript.delete()

        Logger.a(strings32[27] + toolboxRoot + strings32[41] + installTarget)
        // A failure in the first two commands goes to `ErrorReporter.fail`, while a failure in the
        // third is only logged and the steps go on.
        if (success) {
            try {
                Logger.info(strings32[32] + installTarget)
                ProcessTools.execute(File(strings32[31]), listOf<String>(strings32[20], installTarget))
            } catch (e: Throwable) {
                Logger.c(strings32[5] + installTarget + ' ' + e.message)
                ErrorReporter.fail("")
            }

            try {
                Logger.info(strings32[44] + toolboxRoot.absolutePath + strings32[50] + installTarget)
                ProcessTools.execute(File(strings32[33]), listOf(strings32[23], toolboxRoot.absolutePath, installTarget))
            } catch (e: Throwable) {
                Logger.c(strings32[9] + toolboxRoot + strings32[50] + installTarget + e.message)
                ErrorReporter.fail("")
            }

            try {
                ProcessTools.execute(File(strings32[29]), listOf(strings32[0], strings32[53], installTarget))
            } catch (e: Throwable) {
                Logger.b(strings32[19] + installTarget + strings32[2] + e.message)
            }

            try {
                // A missing file is skipped, and any exception from the check or delete is logged
                // rather than reported as a failure.
                val oldVersionFile = File(installTarget).resolveChild(strings32[16])
                if (oldVersionFile.exists()) {
                    oldVersionFile.delete()
                }
            } catch (e: Throwable) {
                Logger.a(e)
            }
        }

        // This runs even when the probe failed; `findExecutable` is tried first, and a fixed path
        // is used when it returns null.
        try {
            ProcessTools.execute(
                ToolboxPaths.findExecutable(strings32[17]) ?: File(strings32[1]),
                listOf(installTarget)
            )
        } catch (e: Throwable) {
            Logger.c(strings32[52] + e.message)
        }

        // The first argument depends on the probe result, and the current process id is passed
        // along. One more argument is appended only when the settings ask for an extra launch
        // argument.
        val arguments = mutableListOf<String>(
            if (success) strings32[7] else strings32[56],
            strings32[24],
            SystemInfo.pid.toString()
        )
        if (settings.hasExtraLaunchArgument()) {
            arguments.add(strings32[54])
        }
        try {
            ProcessTools.execute(
                targetDir.resolveChild(strings32[36]).resolveChild(strings32[4]).resolveChild(strings32[26]),
                arguments
            )
        } catch (e: Throwable) {
            Logger.c(strings32[60])
            ErrorReporter.fail("")
        }

        // The probe failure is reported only after the launch step, with the target path appended
        // to the message.
        if (!success) {
            ErrorReporter.fail("${strings32[22]}$installTarget")
        }
    }

    override fun cleanup() {
        // This calls `setStartupEnabled` directly, so the skip flag checked in
        // `applyStartupSetting` does not apply here.
        setStartupEnabled(false)
    }

    override fun applyStartupSetting(runOnStartup: Boolean) {
        if (settings.skipStartupRegistration()) return
        setStartupEnabled(runOnStartup)
    }

    override fun setStartupEnabled(enabled: Boolean) {
        val startDir = ToolboxPaths.toolboxHome.resolveChild(strings32[37]).resolveChild(strings32[58])
        val startupStartupScript = startDir.resolveChild(strings32[38])
        if (enabled) {
            // The parent directories must exist before `writeText`, which cannot create them.
            startDir.mkdirs()

            Logger.info(strings32[51] + startupStartupScript)

            // `writeText` replaces any existing script; its content puts the install data dir and
            // two paths under the app dir between fixed text pieces.
            startupStartupScript.writeText(
                strings32[39] + ToolboxPaths.installDataDir + strings32[8]
                        + AppEnvironment.appDir().resolveChild(strings32[43]) + strings32[42]
                        + AppEnvironment.appDir().resolveChild(strings32[12]) + strings32[25]
            )
        } else {
            Logger.info(strings32[57] + startupStartupScript)
            startupStartupScript.delete()
        }
    }

    override fun registerFile(filename: String) {
        // Only the closing quote is added here, right after the file name.
        runScript(strings32[10] + filename + "\"")
    }

    override fun addToStartup(filename: String) {
        BaseInstaller.utils.runCommand(strings32[15], strings32[49], filename)
    }

    override fun openUrl(url: String) {
        // When `tryRunCommand` reports success, the base `openUrl` is not called; otherwise the
        // fallback is logged first.
        if (BaseInstaller.utils.tryRunCommand(strings32[3], url)) return
        Logger.info(strings32[47] + url + strings32[18])
        super.openUrl(url)
    }


    override fun getName(): String {
        return strings32[61]
    }

    override fun createInstaller(channelSettings: ChannelSettingsStore, settingsManager: SettingsManager): AbstractItemCache {
        // The installer root sits two levels below the toolbox home, each level resolved from the
        // string table.
        var instPath = ToolboxPaths.toolboxHome.resolveChild(strings32[48])
        instPath = instPath.resolveChild(strings32[11])
        return ArchiveChannel(instPath, channelSettings, settingsManager)
    }

    private fun runScript(command: String) {
        // The whole command goes to the fixed executable as one argument after a fixed first
        // argument.
        ProcessTools.execute(File(strings32[14]), listOf(strings32[34], command))
    }

    companion object {
        /**
         * The table is filled once in `init` and read by index everywhere; the highest index used
         * is 61.
         */
        private val strings32: Array<String>

        private fun toCharBuffer(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character strings get this extra XOR with 62 before `decryptChars`.
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(62).toChar()
            }
            return chars
        }

        private fun decryptChars(i: Int, buf: CharArray): String {
            val len = buf.size
            for (j in 0 until len) {
                val c = buf[j]
                val k = j % 7
                // The mask repeats every 7 positions, so at j=8, k=1 and m=40; with key 77 each
                // such char is XORed with 77 xor 40 = 101.
                val m = if (k == 0) 13 else if (k == 1) 40 else if (k == 2) 62 else if (k == 3) 41 else if (k == 4) 83 else if (k == 5) 45 else 62
                buf[j] = (c.code xor (i xor m)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(buf).intern()
        }

        // Decodes the string table from two length-prefixed encoded blocks
        init {
            val decoded = arrayOfNulls<String>(62)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 3
            var pos = -1
            var key = 77
            var secondBlock = false
            while (true) {
                // This step skips the length char that comes before each chunk.
                pos++
                val part = data.substring(pos, pos + chunk)
                decoded[count++] = decryptChars(key, toCharBuffer(part))
                pos += chunk
                if (pos < length) {
                    // The char just after a chunk gives the length of the next chunk.
                    chunk = data[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // After the first block the state is reset to read the second block, with key 58
                // and a first chunk length of 30.
                data = ""
                length = "".length
                chunk = 30
                pos = -1
                key = 58
                secondBlock = true
            }
            // The cast assumes that decoding filled all 62 slots.
            @Suppress("UNCHECKED_CAST")
            strings32 = decoded as Array<String>
        }
    }
}
