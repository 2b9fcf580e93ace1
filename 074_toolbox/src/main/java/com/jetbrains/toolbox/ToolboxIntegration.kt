/*
 * Base for per-OS integration: subclasses supply install, cleanup, startup and file registration,
 * while the shared code drives startup handling, URL opening, state-file writing and launching the
 * installed binary. handleStartup picks a path from the launch flags in state and calls installTo,
 * openUrl or cleanup. The register helpers and writeStateFile log failures instead of throwing.
 * Log texts, file names and launcher names come from the companion's decoded string table, which
 * uses the same scheme as AppEnvironment with its own keys and masks.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.File

abstract class ToolboxIntegration(protected val state: LaunchArguments, private val targetFile: File) {

    abstract fun installTo(installTarget: String)

    abstract fun cleanup()

    open fun setRunOnStartup(runOnStartup: Boolean) {
        // With the auto-update flag set, the request is dropped and applyStartup is never called.
        if (state.hasAutoUpdate()) return
        applyStartup(runOnStartup)
    }

    abstract fun applyStartup(enabled: Boolean)

    abstract fun registerFile(filename: String)

    open fun openFile(filename: String) {
        openUrl(filename)
    }

    open fun openUrl(url: String) {
        // When the build flag is nonzero, only the first launcher is tried; otherwise each is
        // tried in order until one reports success.
        val count = BuildFlags.getFlag()
        val pb = listOf(strings[20], strings[14], strings[2])
        for (protocol in pb) {
            val success = launchExecutable(protocol, url)
            if (success) return
            if (count != 0) break
        }
        // Reached only if no attempted launcher succeeded; the URL is appended to the logged
        // message.
        Logger.c(strings[3] + url)
    }

    abstract fun describe(): String

    abstract fun createInstallJob(channelSettings: SettingsRepository, settingsManager: SettingsManager): CachingChannel

    fun writeStateFile(state: String?) {
        // A null or empty state leaves any existing file untouched.
        if (state.isNullOrEmpty()) return
        try {
            // The file is written into targetFile's directory; write errors are logged, with a
            // fallback text when the exception carries no message.
            File(targetFile.parent, strings[11]).writeText(state)
        } catch (t: Throwable) {
            Logger.error(t, t.message ?: strings[22])
        }
    }

    fun registerSelf() {
        val template = strings[31]
        try {
            registerFile(targetFile.absolutePath)
        } catch (t: Throwable) {
            Logger.error(t, template + t.message)
        }
    }

    fun registerPath(path: String) {
        val template = strings[7]
        try {
            registerFile(FileCopier.replaceSeparators(path))
        } catch (t: Throwable) {
            Logger.error(t, template + t.message)
        }
    }

    fun handleStartup(settingsManager: SettingsManager): Boolean {
        // The branches are checked in order, so the no-cache flag wins over verbose, and only the
        // final branch can return false.
        if (state.hasNoCache()) {
            Logger.info(strings[4])
            cleanup()
            openUrl(strings[29])
            return true
        } else if (state.hasVerbose()) {
            if (state.getTimeout() > 0 && AppEnvironment.isWindows) {
                Logger.info(strings[28])
                // Pauses for 5 milliseconds.
                Thread.sleep(5)
            }

            val path = state.getPath()
            Logger.info(strings[25] + path + strings[1])
            return try {
                installTo(path)
                true
            } catch (t: Throwable) {
                Logger.c(strings[27] + t.message)
                runBlocking { OSIntegrationSettingsCoroutine(settingsManager).waitInitialized() }
                true
            }
        } else {
            try {
                installTo(settingsManager.settings.path)
            } catch (e: ToolboxException) {
                Logger.b(e.message)
                return true
            }
            // After a successful install, the result is simply the dry-run flag.
            return if (state.hasDryRun()) {
                true
            } else {
                false
            }
        }
    }

    fun applyStartupSettings(settingsManager: SettingsManager) {
        registerFile(settingsManager.settings.path)
    }

    fun installBinary(bin: File, isUpdated: Boolean): Boolean {
        val appName = AppEnvironment.storagePath.name
        // The binary is the child of bin named after the last path element of
        // AppEnvironment.storagePath.
        val installBinary = FileCopier.resolveChild(bin, appName)
        Logger.info(strings[10] + installBinary)
        // The arguments are a fixed marker, this process's id, and one of two markers chosen by
        // isUpdated; silent mode appends one more.
        val args = mutableListOf(strings[21], AppEnvironment.startTime.toString(), if (isUpdated) strings[26] else strings[8])
        if (state.hasSilentMode()) {
            args.add(strings[9])
        }
        val errorTemplate = strings[13]
        try {
            ScriptRunner.exec(
                installBinary,
                args,
                bin,
                elevationMode = ElevationMode.RunAsUser
            )
        } catch (t: Throwable) {
            val message = errorTemplate + strings[6] + t.message
            // The message joins the template, a separator string and the exception text, and the
            // original throwable is passed along with it.
            ErrorReporter.throwWrapped(message, t)
        }
        Logger.info(strings[24] + installBinary)
        // True is returned whenever exec completes without an exception.
        return true
    }

    companion object {
        // String constants are kept encoded and decoded once at class load.
        private val strings: Array<String> = decodeStrings()

        /**
         * A new IntegrationFactory is created on each call.
         */
        fun launchExecutable(executable: String, url: String): Boolean =
            IntegrationFactory().launchExecutable(executable, url)

        private fun decodeStrings(): Array<String> {
            // Both segments together must fill all 32 slots; the second starts at the count the
            // first returns.
            val table = arrayOfNulls<String>(32)
            var count = 0
            count = decodeSegment("", 4, 5, table, count)
            decodeSegment("", 15, 27, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Each segment starts with a chunk of the given length; every further chunk is prefixed by its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var pos = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, toKeyedChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
                pos++
            }
        }

        private fun toKeyedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks are pre-XORed with 0x68 here, where AppEnvironment uses
                // 0x75.
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 87
                    1 -> 49
                    2 -> 109
                    3 -> 68
                    4 -> 94
                    5 -> 92
                    else -> 104
                }
                // Example: with key 27 at index 3, the mask is 68, so the char is XORed with 27
                // xor 68 = 95.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
