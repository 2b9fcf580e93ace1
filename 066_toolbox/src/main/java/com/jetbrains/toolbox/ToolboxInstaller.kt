/*
 * Defines the shared flow of platform installers. processSettings reads CommandLine flags and
 * chooses one of three paths: uninstall and open a URL, install a requested version with an update
 * fallback, or install from the settings manager's current state. Subclasses supply install,
 * uninstall, startup and file-registration details. Helpers write a state file beside targetFile,
 * register files while logging failures, and launch an install script through PermissionManager.
 * Instance methods read their messages and arguments from a table that the companion decodes once.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * The base class of the installers. The installers handle installation, uninstallation,
 * the run-on-startup setting and the registration of files with the platform.
 */
abstract class ToolboxInstaller(@Suppress("MemberVisibilityCanBePrivate") protected val settings: CommandLine, private val targetFile: File) {

    /**
     * Installs the given target.
     */
    abstract fun install(installTarget: String)

    /**
     * Uninstalls Toolbox App.
     */
    abstract fun uninstall()

    /**
     * Enables/Disables run on startup. Does nothing when the settings are offline.
     */
    open fun applyStartupSetting(runOnStartup: Boolean) {
        if (settings.isOffline)
            return
        setStartupEnabled(runOnStartup)
    }

    abstract fun setStartupEnabled(enabled: Boolean)

    /**
     * Registers the given file with the platform. The implementation is different depending of the OS.
     */
    abstract fun registerFile(filename: String)

    /**
     * Opens a local file using the default handler for the specified path.
     */
    open fun openFile(filename: String) {
        // By default this goes through openUrl, so overriding openUrl also changes how files open.
        openUrl(filename)
    }

    /**
     * Opens a URI by trying a list of executables in turn.
     */
    open fun openUrl(url: String) {
        val decodedStrings = ApplicationStrings.getDecodedStrings()
        // Candidates are tried in list order, and the first one for which runExecutable returns
        // true ends the method without logging.
        val executables = listOf(
            strings[17],
            strings[1],
            strings[11],
        )
        for (executable in executables) {
            if (runExecutable(executable, url)) {
                return
            }
            // A non-null table stops the search after the first attempt.
            if (decodedStrings != null) {
                break
            }
        }
        // Reached only when no attempt succeeded, including when the loop stopped early.
        Logger.c(strings[16] + url)
    }

    /**
     * Handles the command-line settings. Returns true when they have been fully handled.
     */
    fun processSettings(settingsManager: SettingsManager): Boolean {
        // isPrivate takes precedence over every other flag.
        if (settings.isPrivate) {
            Logger.info(strings[12])
            uninstall()
            openUrl(strings[21])
            return true
        }

        if (settings.isLatest) {
            if (settings.timestamp > 0 && OsType.isWindows) {
                Logger.info(strings[2])
                // Thread.sleep takes milliseconds, so this pauses 5 ms, and only on Windows with a
                // positive timestamp.
                Thread.sleep(5L)
            }
            val version = settings.version
            Logger.info(strings[8] + version + strings[9])
            try {
                install(version)
            } catch (ex: Throwable) {
                Logger.c(strings[31] + ex.message)
                runBlocking {
                    UpdateTask(settingsManager).executeTask()
                }
            }
            return true
        }

        try {
            install(settingsManager.currentState.fieldName())
        } catch (se: ToolboxException) {
            Logger.b(se.message)
            return true
        }

        // isDeprecated reports handled even after a successful install; otherwise false tells the
        // caller to continue.
        if (settings.isDeprecated) {
            return true
        }

        return false
    }


    abstract val installerName: String

    abstract fun createInstaller(
        channelSettings: ChannelSettings,
        settingsManager: SettingsManager
    ): SettingsPage

    fun writeStateFile(state: String?) {
        // Null or empty state writes nothing. Otherwise writeText replaces any existing file
        // content in targetFile's parent directory.
        if (state.isNullOrEmpty())
            return

        try {
            File(targetFile.parent, strings[5]).writeText(state)
        } catch (t: Throwable) {
            // Uses a fallback table entry when the exception carries no message.
            Logger.error(t, t.message ?: strings[24])
        }
    }

    fun registerTargetFile() {
        val message = strings[10]
        try {
            // Registration errors are logged with a prefix and never propagate.
            registerFile(targetFile.absolutePath)
        } catch (t: Throwable) {
            Logger.error(t, message + t.message)
        }
    }

    fun registerPath(path: String) {
        val message = strings[0]
        try {
            // The path passes through sanitize before registration; failures are logged like
            // registerTargetFile's.
            registerFile(path.sanitize())
        } catch (t: Throwable) {
            Logger.error(t, message + t.message)
        }
    }

    fun applyStartup(settingsManager: SettingsManager) {
        // Unlike registerPath, this does not catch, so registration exceptions reach the caller.
        registerFile(settingsManager.currentState.fieldName())
    }

    fun runInstallScript(bin: File, isUpdated: Boolean): Boolean {
        val stageDirName = OsType.getAppDataDir().name
        // The stage directory is the child of bin named after the last component of
        // OsType.getAppDataDir().
        val stageDir = FileUtils.resolveFile(bin, stageDirName)

        Logger.info(strings[14] + stageDir)

        // Arguments are a fixed entry, this process's id, and one of two entries chosen by
        // isUpdated. A further entry is appended for community settings.
        val commandLine = mutableListOf(
            strings[28],
            OsType.processId.toString(),
            if (isUpdated) strings[18] else strings[13]
        )

        if (settings.isCommunity) {
            commandLine.add(strings[23])
        }

        val message = strings[22]
        try {
            // Runs as the user with bin as an argument; any failure is passed to throwWithCause
            // with a combined message.
            PermissionManager.executeAs(stageDir, commandLine, bin, runAs = ExecutionMode.RunAsUser)
        } catch (t: Throwable) {
            throwWithCause(message + strings[29] + t.message, t)
        }
        Logger.info(strings[27] + stageDir)
        return true
    }

    companion object : ShellIntegrationFactory() {

        /**
         * Built when the companion initializes, before any instance method can read it.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Thirty-two slots, matching the highest index read, 31.
            val result = arrayOfNulls<String>(32)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var position = -1
            var key = 17
            var secondPart = false
            while (true) {
                position++
                result[count++] = decodeString(key, prepareChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second block starts with a chunk length of 34 and key 80, versus 8 and 17
                // for the first.
                data = ""
                length = data.length
                chunkLength = 34
                position = -1
                key = 80
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character chunks get an extra XOR with 0x5a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decodeString(
            k: Int,
            s: CharArray
        ): String {
            for (i in s.indices) {
                // With k = 17, character 0 is XORed with 17 xor 115 = 98; the mask repeats every 7
                // characters.
                val j = when (i % 7) {
                    0 -> 115
                    1 -> 84
                    2 -> 33
                    3 -> 47
                    4 -> 43
                    5 -> 7
                    else -> 90
                }
                s[i] = (s[i].code xor (k xor j)).toChar()
            }
            return s.concatToString().intern()
        }

    }

}
