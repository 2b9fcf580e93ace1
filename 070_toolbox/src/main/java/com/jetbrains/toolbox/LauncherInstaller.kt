/*
 * Base class for installing and managing a launcher, with the platform-specific work left to
 * subclasses: install, uninstall, run-on-startup, path registration and controller creation. This
 * class decides what to do at startup from the ChannelConfig options and starts external commands
 * to open URLs. It also writes a state file beside the installed file and starts the executable
 * with the current process id. Failures in registration and state writing are logged rather than
 * thrown. All message and argument strings come from the companion's decoded table.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

abstract class LauncherInstaller(protected val settingsStore: ChannelConfig, private val installedFile: File) {

    abstract fun installTo(installTarget: String)

    abstract fun uninstall()

    open fun applyRunOnStartup(runOnStartup: Boolean) {
        // When option A is set, the startup setting is left unchanged.
        if (!settingsStore.hasOptionA()) {
            setRunOnStartup(runOnStartup)
        }
    }

    abstract fun setRunOnStartup(enabled: Boolean)

    abstract fun registerPath(filename: String)

    open fun openFile(filename: String) = openUrl(filename)

    /**
     * Tries up to three commands in order and returns as soon as one starts. When descriptors are
     * present, only the first command is tried, and the error is logged if it fails.
     */
    open fun openUrl(url: String) {
        val descriptors = ConfigReader.getDescriptors()

        for (command in listOf(strings[30], strings[10], strings[12])) {
            if (tryOpen(command, url)) return
            if (descriptors != null) break
        }
        Logger.c(strings[5] + url)

    }


    abstract fun getName(): String

    abstract fun createController(channelSettings: ChannelSettings, settingsManager: SettingsManager): ChannelController

    fun writeStateFile(state: String?) {
        // A null or empty state writes nothing. Otherwise the file in the installed file's
        // directory is overwritten, and any failure is only logged.
        if (state == null || state.isEmpty()) return

        try {
            val stateFile = File(installedFile.parent, strings[15])
            stateFile.writeText(state)
        } catch (e: Throwable) {
            Logger.error(e, e.message ?: strings[31])
        }
    }

    fun registerInstalledFile() {
        try {
            // Exceptions from the subclass's registerPath are logged and swallowed.
            registerPath(installedFile.absolutePath)
        } catch (e: Throwable) {
            Logger.error(e, strings[13] + e.message)
        }
    }

    fun registerFile(path: String) {
        try {
            // Separators are normalized before the path is handed to the subclass.
            registerPath(FileUtils.normalizeSeparators(path))
        } catch (e: Throwable) {
            Logger.error(e, strings[4] + e.message)
        }
    }

    /**
     * Checks run in a fixed order: option D uninstalls and opens a URL, then option E installs to
     * the configured channel. Otherwise the method installs to the active token and lets option F
     * decide the result. It returns true when one of these branches handled startup.
     */
    fun handleStartup(settingsManager: SettingsManager): Boolean {
        if (settingsStore.hasOptionD()) {
            Logger.info(strings[26])
            uninstall()
            openUrl(strings[23])

            return true
        }

        if (settingsStore.hasOptionE()) {
            if (settingsStore.getLongOption() > 0 && Charsets.isWindowsOs) {
                Logger.info(strings[19])

                // Thread.sleep takes milliseconds, so this waits 5 ms.
                Thread.sleep(5)
            }

            val channelGuid = settingsStore.getStringOption()
            Logger.info(strings[29] + channelGuid + strings[0])

            try {
                installTo(channelGuid)
            } catch (e: Throwable) {
                Logger.c(strings[3] + e.message)

                // runBlocking holds the calling thread until the fallback action finishes.
                runBlocking { FallbackAction(settingsManager).run() }
            }

            return true
        }

        try {
            installTo(settingsManager.getSettings().getActiveToken())
        } catch (e: ToolboxException) {
            Logger.b(e.message)

            return true
        }

        if (settingsStore.hasOptionF()) {
            return true
        }
        return false
    }

    fun registerStartup(settingsManager: SettingsManager) {
        registerPath(settingsManager.getSettings().getActiveToken())
    }

    fun runInstaller(bin: File, isUpdated: Boolean): Boolean {
        val binDir = Charsets.getToolboxDir()

        // The executable name is the last path element of the toolbox directory, resolved inside
        // bin.
        val exeName = binDir.name

        val executable = FileUtils.resolveFile(bin, exeName)
        Logger.info(strings[7]  + executable)

        // For example, with pid 4242 and isUpdated false, the arguments are strings[6], "4242" and
        // strings[16].
        val args = mutableListOf(
            strings[6],
            Charsets.processId.toString(),
            if (isUpdated) strings[28]  else strings[16],
        )

        if (settingsStore.hasOptionB()) {
            args.add(strings[14])
        }

        try {
            ProcessRunner.runAsUser(executable, args, bin, mode = RunMode.RunAsUser)
        } catch (e: Throwable) {
            // Failures go to ErrorLog.failWith. If this method returns normally, the result is
            // true.
            ErrorLog.failWith(strings[24] + strings[21]  + e.message, e)
        }

        Logger.info(strings[9]  + executable)

        return true
    }

    companion object {
        // XOR string deobfuscation
        private val strings = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Same length-prefixed scheme as in Charsets, but with its own key, seeds and one-char
            // XOR value.
            val r = ArrayList<String>(32)
            decodeSegment("", 3, 63, r)
            decodeSegment("", 13, 103, r)
            return r.toTypedArray()
        }

        // Each entry is preceded by its length as a char; the first length is given separately
        private fun decodeSegment(encoded: String, firstLength: Int, seed: Int, out: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                val data = encoded.substring(start, start + length).toCharArray()
                if (data.size < 2) data[0] = (data[0].code xor 71).toChar()
                val key = arrayOf(14, 1, 71, 125, 84, 60, 71)

                for (j in data.indices) {
                    val u = key[j % 7] xor seed
                    data[j] = (data[j].code xor u).toChar()
                }
                out.add(String(data).intern())

                start += length
                if (start >= encoded.length) break
                length = encoded[start].code
                start++
            }
        }

        // Tries to open the URL with the given command; true if it could be started
        fun tryOpen(command: String, url: String): Boolean =
            try {
                ProcessBuilder(command, url).start()
                true
            } catch (e: Throwable) {
                false
            }
    }
}
