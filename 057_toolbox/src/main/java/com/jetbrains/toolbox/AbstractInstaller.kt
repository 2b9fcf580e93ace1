/*
 * Base class for a platform installer: subclasses provide install, uninstall, the startup toggle,
 * installed-path storage and a settings page, and this class runs the shared flows around them. A
 * string table is decoded once when the class is loaded, and its entries serve as log texts, URL
 * prefixes, a state-file name and process arguments. runStartupFlow picks a branch from the flags
 * in stateStore and returns a Boolean from that branch. The other helpers send paths to
 * setInstalledPath, write a state file beside targetFile, or launch a helper process, and they log
 * or report errors instead of throwing.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

/**
 * stateStore supplies the run flags and values, and targetFile supplies both the directory for the
 * state file and the path that registerCurrentPath records.
 */
abstract class AbstractInstaller(protected val stateStore: ArgParser, private val targetFile: File) {

    companion object IntegrationFactory {
        private val strings: Array<String>

        init {
            // The string table is stored encoded in two segments, each with its own key.
            val table = mutableListOf<String>()
            decodeSegment("", 10, 104, table)
            decodeSegment("", 3, 99, table)
            // Every index used below depends on the two segments being decoded in this order.
            strings = table.toTypedArray()
        }

        /**
         * A case-sensitive prefix test.
         */
        fun accepts(prefix: String, url: String): Boolean = url.startsWith(prefix)

        // The first chunk has the given length; every later chunk is preceded by a char holding its length.
        private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
            // Example with firstLength 10: chars 0 to 9 form the first chunk and pos becomes 10.
            // If text remains, the char at 10 holds the next length n, pos moves to 11, and the
            // next chunk spans 11 to 11+n.
            var length = firstLength
            var pos = 0
            while (true) {
                out.add(decodeChunk(key, prepareChunk(encoded.substring(pos, pos + length))))
                pos += length
                if (pos >= encoded.length) return
                length = encoded[pos].code
                pos++
            }
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only one-character chunks get this extra XOR before the shared pass in decodeChunk.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt repeats every 7 positions, and each char is XORed with key xor salt.
                // With key 10, index 0 uses 10 xor 16 = 26 and index 8 uses 10 xor 73 = 67.
                val salt = when (index % 7) {
                    0 -> 16
                    1 -> 73
                    2 -> 18
                    3 -> 110
                    4 -> 40
                    5 -> 40
                    else -> 117
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    abstract fun install(installTarget: String)

    abstract fun uninstall()

    open fun applyRunOnStartup(runOnStartup: Boolean) {
        // In silent mode the startup setting is left as it is.
        if (!stateStore.isSilent) {
            setStartupEnabled(runOnStartup)
        }
    }

    abstract fun setStartupEnabled(enabled: Boolean)

    abstract fun setInstalledPath(filename: String)

    open fun handleFile(filename: String) {
        handleUrl(filename)
    }

    /**
     * Logs a warning only when the URL starts with none of the three table prefixes; subclasses
     * override this to do the actual handling.
     */
    open fun handleUrl(url: String) {
        val sources = listOf(
            strings[31],
            strings[22],
            strings[24],
        )
        val none = sources.none { source ->
            IntegrationFactory.accepts(source, url)
        }
        if (none) {
            Logger.warn("${strings[13]}$url")
        }
    }

    abstract fun getAppName(): String

    abstract fun createSettingsPage(channelSettings: SettingsStorage, settingsManager: SettingsManager): CachedItemHandler<SettingsPage?>

    fun writeStateFile(state: String?) {
        // A null or empty state writes nothing. A failed write is logged and not rethrown, and a
        // table entry is used as the message when the exception has none.
        if (!state.isNullOrEmpty()) {
            try {
                File(targetFile.parent, strings[1]).writeText(state)
            } catch (e: Throwable) {
                val errorMessage = e.message ?: strings[25]
                Logger.error(e, errorMessage)
            }
        }
    }

    fun registerCurrentPath() {
        val s = strings[18]
        try {
            // The absolute path is resolved inside the try, so a failure there is logged the same
            // way a failure in setInstalledPath is.
            val absolutePath = targetFile.absolutePath
            setInstalledPath(absolutePath)
        } catch (e: Throwable) {
            Logger.error(e, s + e.message)
        }
    }

    fun registerPath(path: String) {
        val s = strings[21]
        try {
            // Separators are normalized before the path reaches the subclass.
            val normalizedPath = FileUtils.normalizeSeparators(path)
            setInstalledPath(normalizedPath)
        } catch (e: Throwable) {
            Logger.error(e, s + e.message)
        }
    }

    fun runStartupFlow(settingsManager: SettingsManager): Boolean {
        // isDryRun is tested before isHelp, so when both are set only the dry-run branch runs.
        return when {
            stateStore.isDryRun -> {
                Logger.info(strings[5])
                uninstall()
                handleUrl(strings[26])
                true
            }

            stateStore.isHelp -> {
                // The short pause happens only on Windows and only when the long value is
                // positive.
                if (stateStore.getLongValue() > 0 && PlatformInfo.isWindows) {
                    Logger.info(strings[12])
                    Thread.sleep(5)
                }
                val targetPath = stateStore.getStringValue()
                Logger.info(strings[10] + targetPath + strings[30])
                try {
                    install(targetPath)
                } catch (e: Throwable) {
                    Logger.warn(strings[9] + e.message)
                    runBlocking {
                        settingsManager.save()
                    }
                }
                return true
            }

            else -> {
                try {
                    val installPath = settingsManager.getMetadata().installPath
                    install(installPath)
                } catch (yr: ToolboxException) {
                    Logger.debug(yr.message)
                    return true
                }
                // Once the install succeeds, the result equals isQuiet.
                if (stateStore.isQuiet) {
                    true
                } else {
                    false
                }
            }
        }
    }

    fun applySettings(settingsManager: SettingsManager) {
        val installPath = settingsManager.getMetadata().installPath
        setInstalledPath(installPath)
    }

    /**
     * Resolves an executable named after the data directory under bin. It passes a table entry,
     * the current process id, an entry chosen by isUpdated, and a further entry when isForce is
     * set. The process runs as the user with bin as its directory. Launch failures are reported
     * and not thrown, so the method always returns true.
     */
    fun doInstall(bin: File, isUpdated: Boolean): Boolean {
        val apply = PlatformInfo.getDataDir().name
        val exe = FileUtils.resolveFile(bin, apply)
        Logger.info(strings[0] + exe)
        val newArgs = mutableListOf(
            strings[19],
            PlatformInfo.processId.toString(),
            if (isUpdated) strings[16] else strings[3],
        )
        if (stateStore.isForce) {
            newArgs.add(strings[6])
        }
        val s = strings[11]
        try {
            ProcessManager.executeAs(exe, newArgs, bin, mode = ExecutionMode.RunAsUser)
        } catch (safe: Throwable) {
            ErrorReporter.report(s + strings[7] + safe.message, safe)
        }
        Logger.info(strings[14] + exe)
        return true
    }
}
