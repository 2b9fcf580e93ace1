/*
 * Holds the shared install and update flow for platform-specific installers: subclasses supply
 * install, cleanup, startup and file registration and naming, while this base chooses which of
 * them to call from the ReleaseMetadata flags. handleUpdate picks one path by checking isManaged,
 * then isLocked, then the default install. installBinary starts the installed binary as the
 * current user and passes it this process id. Log text, launcher names and process arguments are
 * read by fixed index from the companion's string table, which is built once when the companion
 * initializes.
 */
package com.jetbrains.toolbox

import c.a.BP
import java.io.File
import org.tinylog.kotlin.Logger

internal abstract class BaseInstaller(private val settings: ReleaseMetadata, private val targetFile: File) {
    abstract fun install(installTarget: String)
    abstract fun cleanup()
    open fun applyStartupSetting(runOnStartup: Boolean) {
        // Silent releases leave the startup registration unchanged, whatever runOnStartup asks
        // for.
        if (settings.isSilent) {
            return
        }
        this.setStartupEnabled(runOnStartup)
    }

    abstract fun setStartupEnabled(enabled: Boolean)
    abstract fun registerFile(filename: String)
    open fun addToStartup(filename: String) {
        openUrl(filename)
    }

    open fun openUrl(url: String) {
        val flags = DebugFlags.stringTable
        // Tries three launchers in a fixed order and returns on the first one that runExecutable
        // reports as successful.
        for (app in listOf(strings[17], strings[7], strings[12])) {
            if (runExecutable(app, url)) {
                return
            }
            // When DebugFlags.stringTable is non-null, only the first launcher is tried.
            if (flags != null) {
                break
            }
        }
        // Reached only when no launcher that was tried succeeded; the url is appended to the
        // message.
        Logger.c(strings[1] + url)
    }

    abstract fun getName(): String
    abstract fun createInstaller(channelSettings: ChannelSettingsStore, settingsManager: SettingsManager): AbstractItemCache

    fun writeStateFile(state: String?) {
        // Null or empty state writes nothing, so an existing state file is left as it is.
        if (state.isNullOrEmpty()) {
            return
        }
        try {
            // The state file goes in the same directory as targetFile; a write failure is logged
            // and not rethrown.
            File(targetFile.parent, strings[9]).writeText(state)
        } catch (x: Throwable) {
            Logger.error(x, x.message ?: strings[20])
        }
    }

    fun writeSelfPath() {
        try {
            this.registerFile(targetFile.absolutePath)
        } catch (x: Throwable) {
            Logger.error(x, strings[19] + x.message)
        }
    }

    fun writeCanonicalPath(path: String) {
        try {
            // The path goes through replaceInvalidChars before registration; as in writeSelfPath,
            // a failure is only logged.
            this.registerFile(FileUtils.replaceInvalidChars(path))
        } catch (x: Throwable) {
            Logger.error(x, strings[31] + x.message)
        }
    }

    /**
     * Branches are checked in priority order: managed, then locked, then the default install. The
     * managed and locked paths always return true. The default path returns true on
     * ToolboxException and otherwise returns isEnabled, while any other exception from install
     * reaches the caller.
     */
    fun handleUpdate(settingsManager: SettingsManager) : Boolean {
        if (this.settings.isManaged) {
            Logger.info(strings[26])
            this.cleanup()
            openUrl(strings[5])
            return true
        } else if (this.settings.isLocked) {
            // Pauses 5 ms before installing, only for locked releases on Windows that have a
            // positive timestamp.
            if (this.settings.timestamp > 0L && Capabilities.isWindows) {
                Logger.info(strings[27])
                Thread.sleep(5L)
            }
            val retrieveId = this.settings.channelName
            Logger.info(strings[29] + retrieveId + strings[30])

            try {
                this.install(retrieveId)
            } catch (x: Throwable) {
                // After logging the failure, an OsIntegrationSuspendLambda built with
                // settingsManager is passed to BP.a, and the method still returns true.
                Logger.c(strings[22] + x.message)
                BP.a(null, OsIntegrationSuspendLambda(settingsManager, null), 1, null)
            }
            
            return true
        } else {
            try {
                // The selected id comes from a fresh snapshot taken at call time.
                this.install(settingsManager.snapshot().selectedId)
            } catch (e : ToolboxException) {
                Logger.b(e.message);
                return true
            }
            return this.settings.isEnabled
        }
    }

    fun applySettings(settingsManager: SettingsManager) {
        val id = settingsManager.snapshot().selectedId
        this.registerFile(id)
    }

    /**
     * The argument list has fixed positions: index 0 is a constant, index 1 is this process id,
     * index 2 is a mode string chosen by isUpdated, and portable releases get one more flag after
     * those. The executable is resolved inside bin by the data directory's name and is started as
     * the current user, not elevated.
     */
    fun installBinary(bin: File, isUpdated: Boolean): Boolean {
        val processPayload = ArrayList<String>()
        val deployMode: String
        val targetPath = FileUtils.resolveChild(bin, Capabilities.dataDirectory.name)
        Logger.info(strings[2] + targetPath)
        processPayload.add(0, strings[16])
        processPayload.add(1, Capabilities.pid.toString())
        deployMode = if (isUpdated) strings[21] else strings[23]
        processPayload.add(2, deployMode)
        if (this.settings.isPortable) {
            processPayload.add(strings[15])
        }
        val runAs = strings[11]
        try {
            ProcessTools.executeAs(targetPath, processPayload, bin, elevationMode = ElevationMode.RunAsUser)
        } catch (x: Throwable) {
            // A launch failure goes to ErrorReporter.fail together with the exception; whenever
            // control reaches the end, the method returns true.
            ErrorReporter.fail(runAs + strings[3] + x.message, x)
        }
        Logger.info(strings[25] + targetPath)
        return true
    }

    /**
     * Lets subclasses read the private settings.
     */
    protected fun getSettingsAccess(): ReleaseMetadata {
        return this.settings
    }

    companion object : InstallerFactory() {
        /**
         * Built once when the companion initializes; every index used above refers into this
         * array.
         */
        private val strings = buildStrings();

        // The string table is stored encoded in length-prefixed segments, each with its own key.
        private fun buildStrings(): Array<String> {
            val table = ArrayList<String>()
            for ((data, key, firstLength) in listOf(Triple("", 104, 4), Triple("", 95, 3))) {
                // Each segment starts with a piece of firstLength chars. After each piece, the
                // code of the next char gives the length of the following piece, and pos++ skips
                // that length char. With firstLength 4, the first piece spans 0..3, char 4 holds
                // the next length, and the next piece starts at 5.
                var length = firstLength
                var pos = -1
                while (true) {
                    pos++
                    table.add(decodeString(key, data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) {
                        break
                    }
                    length = data[pos].code
                }
            }
            return table.toTypedArray()
        }

        private fun decodeString(key: Int, piece: String): String {
            val chars = piece.toCharArray()
            // A one-char piece gets an extra XOR with 0x37 before the per-position pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            for (index in chars.indices) {
                // Masks repeat every 7 positions, and each char is XORed with key XOR mask: for
                // key 104 at index 0 that is 104 xor 112 = 24, and index 7 uses 24 again.
                val mask = when (index % 7) {
                    0 -> 112
                    1 -> 95
                    2 -> 97
                    3 -> 119
                    4 -> 91
                    5 -> 65
                    else -> 55
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
