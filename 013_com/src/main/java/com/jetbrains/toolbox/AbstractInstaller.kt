/*
 * Defines the shared steps for installers that register a path and can relaunch a helper process
 * as the user. processUpdate chooses among cleanup, toggling path updates or installing from a
 * command-line path, based on keys in the CommandLineArgs. registerDirectory and installFromPath
 * send paths to the subclass's registerPath and keep its failures from propagating. Message text
 * and process arguments come by index from the companion's string table.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

/**
 * Base for installers that register a path, either directly or through a helper
 * process run as user.
 */
abstract class AbstractInstaller(
    protected val context: CommandLineArgs,
    private val directory: File
) {
    fun getDataDirectory(): File = FileUtils.resolve(AppPaths.logDir, strings[16])

    abstract fun install(path: String)

    abstract fun cleanup()

    /**
     * Does nothing when context.hasKey0() is true; otherwise it forwards to the subclass's
     * applyEnabled.
     */
    open fun setEnabled(enabled: Boolean) {
        if (context.hasKey0()) return
        applyEnabled(enabled)
    }

    abstract fun applyEnabled(enabled: Boolean)

    abstract fun registerPath(path: String)

    open fun checkPath(path: String) {
        checkExecutable(path)
    }

    /**
     * Tries each of three candidates with nullHandler and stops at the first that returns true.
     * When InstalledTool.isRelease is true it returns before trying any candidate and reports
     * nothing.
     */
    open fun checkExecutable(path: String) {
        val candidates = listOf(strings[22], strings[9], strings[11])
        val stopEarly = InstalledTool.isRelease
        for (candidate in candidates) {
            if (stopEarly) return
            if (nullHandler.run(candidate, path)) return
        }
        // Reached only when no candidate returned true; the message ends with the checked path.
        ZVk.Zd.Zc(strings[21] + path)
    }

    abstract val installedVersion: String

    abstract fun start()

    abstract fun createTask(ctx: EntryLookup): AbstractFileCache

    /**
     * A Throwable from registerPath is passed to ZVk.Zd.Zc with its message and is not rethrown.
     */
    fun registerDirectory() {
        val desc = strings[8]
        try {
            registerPath(directory.absolutePath)
        } catch (e: Throwable) {
            ZVk.Zd.Zc(e, desc + e.message)
        }
    }

    fun installFromPath(path: String) {
        val desc = strings[5]
        try {
            // The path is normalized before it is registered, and failures are kept in this method
            // as in registerDirectory.
            registerPath(FileUtils.normalizePath(path))
        } catch (e: Throwable) {
            ZVk.Zd.Zc(e, desc + e.message)
        }
    }

    /**
     * The return value is false only when keys 6 and 5 are absent, setEnabled succeeds and key 3
     * is absent.
     */
    fun processUpdate(settings: SettingsStore2): Boolean {
        if (context.hasKey6()) {
            ZVk.Zd.Zd(strings[29])
            cleanup()
            return true
        }
        if (!context.hasKey5()) {
            try {
                setEnabled(settings.state.pathUpdates)
            } catch (ex: MessageException) {
                ZVk.Zd.Za(ex.message)
                // A MessageException from setEnabled ends processing with true instead of
                // propagating.
                return true
            }
            return context.hasKey3()
        }

        val delay = context.getLongValue()
        if (delay > 0L) {
            if (PlatformChecks.isWindows) {
                ZVk.Zd.Zd(strings[13])
                Thread.sleep(5L)
            }
        }
        val installerPath = context.getStringValue()
        ZVk.Zd.Zd(strings[15] + installerPath + strings[2])
        try {
            install(installerPath)
        } catch (e: Throwable) {
            ZVk.Zd.Zc(strings[28] + e.message)
            // A failed install disables path updates in the stored settings, and the method still
            // returns true.
            settings.updateState(DisableAction)
        }
        return true
    }

    fun applyUpdate(settings: SettingsStore2) {
        applyEnabled(settings.state.pathUpdates)
    }

    /**
     * Returns true whenever runAsUser returns; a failure is rethrown wrapped, with the original
     * message appended.
     */
    fun launchInstaller(file: File, wait: Boolean): Boolean {
        val configDir = FileUtils.resolve(file, PlatformChecks.getConfigDir().name)
        ZVk.Zd.Zd(strings[26] + configDir)
        // The arguments carry this process's id, followed by one of two strings chosen by wait.
        val args = mutableListOf(
            strings[17],
            PlatformChecks.getPid().toString(),
            if (wait) strings[27] else strings[24]
        )
        if (context.hasKey2()) {
            args.add(strings[19])
        }
        val desc = strings[7]
        try {
            ProcessFileManager.runAsUser(configDir, args, file, mode = ElevationMode.RunAsUser)
        } catch (e: Throwable) {
            ThrowUtils.throwWrapped(desc + strings[1] + e.message, e)
        }
        ZVk.Zd.Zd(strings[25] + configDir)
        return true
    }

    // @formatter:off
    companion object {
        /**
         * Holds 30 entries that are read by fixed index elsewhere in this class; the second
         * encoded part is decoded with a different key.
         */
        private val strings: Array<String> = arrayOfNulls<String>(30).let { arr ->
            var enc = ""
            var count = 0
            var chunkLength = 15
            var pos = -1
            var key = 8
            var onSecondPart = false
            // two encoded parts; each further chunk is prefixed by a char holding its length
            while (true) {
                pos++
                arr[count++] = decodeString(key, xorChars(enc.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < enc.length) {
                    chunkLength = enc[pos].code
                    continue
                }
                if (onSecondPart) break
                onSecondPart = true
                enc = ""
                chunkLength = '%'.code
                pos = -1
                key = 6
            }
            @Suppress("UNCHECKED_CAST")
            arr as Array<String>
        }

        @JvmField
        val nullHandler: FileOperationFactory = FileOperationFactory(null)

        private fun xorChars(s: String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].toInt() xor 0x32).toChar() }
        private fun decodeString(key: Int, chars: CharArray): String { var i = 0; while (i < chars.size) { val m = when (i % 7) {
            0 -> 57; 1 -> 12; 2 -> 36; 3 -> 12; 4 -> 22; 5 -> 83; else -> 50
        }; chars[i] = (chars[i].toInt() xor (key xor m)).toChar(); i++ }; return String(chars).intern() }
    }
    // @formatter:on
}
