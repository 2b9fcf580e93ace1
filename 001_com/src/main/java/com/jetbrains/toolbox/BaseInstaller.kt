/*
 * Base for platform-specific installers: subclasses supply installing, removing, startup
 * registration, path handling, display name and the updater, while this class holds the shared
 * flow. update picks one of three branches from flags in the SettingsReader, then calls install or
 * remove. openUrl and runInstaller start outside processes. All messages and command names come
 * from one string table in the companion, decoded once and shared by every instance.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

@Suppress("SameParameterValue")
internal abstract class BaseInstaller(
    private val settings: SettingsReader,
    private val targetFile: File
) {

    abstract fun install(installTarget: String)

    abstract fun remove()

    /**
     * Does nothing when flag 1 is set; otherwise the choice goes to the subclass's
     * setStartupEnabled.
     */
    open fun applyStartup(runOnStartup: Boolean) {
        if (settings.hasFlag1()) return
        setStartupEnabled(runOnStartup)
    }

    abstract fun setStartupEnabled(enabled: Boolean)

    abstract fun addToPath(filename: String)

    open fun openFile(filename: String) {
        openUrl(filename)
    }

    open fun openUrl(url: String) {
        // Tries three commands in this order and stops at the first whose process starts; a
        // started process counts as success even if it later fails. Only when all three fail is
        // the URL logged.
        strings.run {
            listOf(
                get(6),
                get(22),
                get(0)
            )
        }.forEach { command ->
            if (runCommand(command, url)) return
        }
        Logger.c(
            strings[1] + url
        )
    }

    abstract fun getDisplayName(): String

    abstract fun createUpdater(
        channelSettings: SettingsStore,
        settingsManager: SettingsManager
    ): FileBackedHandler

    /**
     * Null or empty state writes nothing. The file goes into targetFile's parent directory,
     * replacing earlier content, and any error is only logged, with a fixed fallback when it has
     * no message.
     */
    fun writeState(state: String?) {
        if (state.isNullOrEmpty()) return
        try {
            val stateFile = File(targetFile.parent, strings[20])
            stateFile.writeText(state)
        } catch (e: Throwable) {
            val message = e.message ?: strings[2]
            Logger.error(e, message)
        }
    }

    /**
     * Passes the target's absolute path to addToPath; failures are logged and never reach the
     * caller.
     */
    fun removeSelf() {
        val stubString = strings[25]
        try {
            addToPath(targetFile.absolutePath)
        } catch (ipe: Throwable) {
            Logger.error(ipe, "$stubString${ipe.message}")
        }
    }

    fun removeFile(path: String) {
        val stubString = strings[17]
        try {
            // The path is cleaned by FileUtils2 first; as in removeSelf, errors are only logged.
            addToPath(FileUtils2.cleanPath(path))
        } catch (ipe: Throwable) {
            Logger.error(ipe, "$stubString${ipe.message}")
        }
    }

    /**
     * Returns true from every branch except the last when install succeeds and flag 4 is unset.
     * Flag 8 is checked before flag 0, so with both set only the remove branch runs.
     */
    fun update(settingsManager: SettingsManager): Boolean {
        if (settings.hasFlag8()) {
            val str = strings
            Logger.info(str[3])
            remove()
            openUrl(str[26])
            return true
        } else if (settings.hasFlag0()) {
            // A positive long value on Windows adds a 5 ms pause before installing.
            if (settings.getLongValue() > 0L) {
                if (Settings.isWindowsOs) {
                    Logger.info(strings[5])
                    Thread.sleep(5L)
                }
            }
            val installTarget: String = settings.getStringValue()
            Logger.info(
                strings[18] + installTarget + strings[30]
            )
            try {
                install(installTarget)
            } catch (e: Throwable) {
                val str = strings
                Logger.c(
                    str[19] + e.message
                )
                // A failed install resets the stored install location, blocking this thread until
                // that suspend call finishes, and update still returns true.
                runBlocking {
                    settingsManager.resetInstallLocation()
                }
            }
            return true
        } else {
            // Only NonNullMessageException is caught here; any other exception from install leaves
            // update.
            try {
                install(
                    settingsManager.getSnapshot().getInstallLocation()
                )
            } catch (fatal: NonNullMessageException) {
                Logger.b(fatal.message)
                return true
            }
            if (settings.hasFlag4()) return true
            return false
        }
    }

    fun installFrom(settingsManager: SettingsManager) {
        addToPath(settingsManager.getSnapshot().getInstallLocation())
    }

    protected fun getSettings(): SettingsReader = settings


    /**
     * Runs the installer found in [bin].
     */
    fun runInstaller(bin: File, isUpdated: Boolean): Boolean {
        // The installer is looked up inside bin under the name of Settings.configDir and started
        // with the current process id, one of two mode arguments chosen by isUpdated, and one more
        // when flag 7 is set.
        val os = strings
        val name = Settings.configDir.name
        val installer = FileUtils2.resolveFile(bin, name)
        Logger.info(
            os[29] + installer
        )

        val arguments = mutableListOf(
            os[21],
            Settings.processId.toString(),
            if (isUpdated) os[13] else os[9]
        )

        if (settings.hasFlag7()) {
            arguments.add(os[12])
        }

        val workingDirectory = bin
        val stubError = os[11]
        try {
            ProcessRunner.runAs(
                installer,
                arguments,
                workingDirectory,
                runMode = RunMode.RunAsUser
            )
        } catch (ipe: Throwable) {
            // A start failure goes to ErrorThrower with the fixed texts and the cause's message,
            // keeping the original exception as cause.
            ErrorThrower.throwWithCause(
                stubError + os[23] + ipe.message,
                ipe
            )
        }

        Logger.info(os[15] + installer)
        return true
    }

    companion object {

        /**
         * Every index read in this class must stay below the 32 slots filled by decodeStrings.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Starts [command] with [url] as its argument and tells whether that worked.
         */
        fun runCommand(command: String, url: String): Boolean =
            try {
                ProcessBuilder(command, url).start()
                true
            } catch (e: Exception) {
                false
            }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val ss = arrayOfNulls<String>(32)
            var count = 0
            var s = ""
            var length = s.length
            var c = 7
            var i = -1
            var key = 93
            var secondPart = false
            while (true) {
                i++
                ss[count++] = decryptString(key, toXorKeyArray(s.substring(i, i + c)))
                i += c
                if (i < length) {
                    c = s[i].code
                    continue
                }
                if (secondPart) {
                    return ss as Array<String>
                }
                s = ""
                length = s.length
                c = 3
                i = -1
                key = 47
                secondPart = true
            }
        }

        /**
         * Only single-char segments change here, by XOR with 54.
         */
        private fun toXorKeyArray(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 54).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask is key xor a value picked by position mod 7, so it repeats every seven
                // chars; for key 93 at position 0 it is 93 xor 19 = 78.
                val modKey = when (i % 7) {
                    0 -> 19
                    1 -> 70
                    2 -> 50
                    3 -> 39
                    4 -> 24
                    5 -> 99
                    else -> 54
                }
                chars[i] = (chars[i].code xor (key xor modKey)).toChar()
            }
            val result = String(chars).intern()
            return result
        }
    }
}
