/*
 * Implements LauncherInstaller for Windows: it adds and removes the app path, shortcuts, URL
 * scheme and HKCU registry values through PathProviders, opens URLs through an external
 * executable, and updates the installed binary in place. Its names and messages come from a
 * 43-entry string table that the companion init block builds the same way UrlChecker builds its
 * table, but with other keys and masks. installTo drives an update. replaceBinary copies the app
 * root to a new directory, moves the current binary into a temporary directory, puts the new copy
 * in its place and deletes the temporary one. runInstaller then receives whether this succeeded.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class WindowsInstaller(commandLine: ChannelConfig, logFile: File) : LauncherInstaller(commandLine, logFile) {

    companion object {
        private val strings: Array<String>

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Only a one-character string is changed: its character is XORed with 0x62.
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x62).toChar()
            return cs
        }

        @JvmStatic
        private fun decodeChars(i: Int, cs: CharArray): String {
            var index = 0
            val length = cs.size
            while (length > index) {
                val c = cs[index]
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 7
                    2 -> 52
                    3 -> 25
                    4 -> 114
                    5 -> 53
                    else -> 98
                }
                cs[index] = (c.code xor (i xor mask)).toChar()
                index++
            }
            return String(cs).intern()
        }

        // Decodes the string table used by this class.
        init {
            // Holds 43 entries; the highest index read in this class is 42.
            val decoded = arrayOfNulls<String>(43)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 3
            var position = -1
            // Chunks are decoded alternately with key 54 in the outer loop and key 61 in the inner
            // loop. The first chunk length is 3, and after the switch to the second data string it
            // is 8.
            outer@ while (true) {
                var key = 54
                position++
                var chunk = data.substring(position, position + chunkLength)
                var pass = -1
                while (true) {
                    val value = decodeChars(key, toXorChars(chunk))
                    if (pass == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position >= dataLength) {
                            break@outer
                        }
                        chunkLength = data[position].code
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < dataLength) {
                            chunkLength = data[position].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = 8
                        position = -1
                    }
                    key = 61
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    pass = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }
    }

    override val name2: String get () = strings[41]

    /**
     * getDescriptors is called first in every case. When enabled, the app path is registered, and
     * the method returns at once only if the descriptors are null. When disabled, the app path is
     * unregistered.
     */
    override fun setRunOnStartup(enabled: Boolean) {
        val descriptors = ConfigReader.getDescriptors()
        if (enabled) {
            PathProviders.registerAppPath()
            if (descriptors == null) {
                return
            }
        }
        PathProviders.unregisterAppPath()
    }

    /**
     * Does nothing when the settings store reports auto start as disabled. Otherwise it creates
     * the default shortcut and registers the URL scheme for Platform.launcherPath before applying
     * runOnStartup, so those two steps run for either value.
     */
    override fun applyRunOnStartup(runOnStartup: Boolean) {
        if (getSettingsStore().isAutoStartDisabled()) {
            return
        }
        PathProviders.createDefaultShortcut()
        PathProviders.registerUrlScheme(strings[20], Platform.launcherPath)
        setRunOnStartup(runOnStartup)
    }

    /**
     * Checks first that the executable named by entry 36 can be found, and if not, logs entry 37
     * and returns. Otherwise it shows the file's canonical path, with relative parts resolved,
     * through revealInExplorer.
     */
    override fun registerPath(filename: String) {
        val exe = DefaultDirs.instance.findExecutable(strings[36])
        if (exe == null) {
            Logger.b(strings[37])
            return
        }

        val canonicalPath = File(filename).canonicalPath
        PathProviders.revealInExplorer(canonicalPath)
    }

    /**
     * The URL goes after entry 33 and is closed with a double quote. Fallback to the base
     * implementation happens only when the executable is not found; once it starts, the URL counts
     * as handled.
     */
    override fun openUrl(url: String) {
        if (urlChecker.runExecutable(strings[2], strings[28], "${strings[33]}$url\"")) {
            return
        }

        Logger.info("${strings[6]}$url${strings[16]}")

        super.openUrl(url)
    }

    override fun uninstall() {
        PathProviders.removeDefaultShortcut()
        PathProviders.unregisterAppPath()
        PathProviders.unregisterUrlScheme(strings[31])
        PathProviders.clearRegistryValue(RegistryHive.RegistryHive_HKCU, strings[12])
        PathProviders.clearRegistryValue(RegistryHive.RegistryHive_HKCU, strings[25])
    }

    /**
     * The controller is built from table entry 26 and channelSettings alone.
     */
    override fun createController(channelSettings: ChannelSettings, settingsManager: SettingsManager): ChannelController {
        return LinkShortcutHandler(strings[26], channelSettings)
    }

    /**
     * Any throwable from replaceBinary is logged and turned into false, so runInstaller is called
     * in both outcomes. failWith runs after it, and only when the replacement failed.
     */
    override fun installTo(installTarget: String) {
        val binary = binaryFile
        val success1 = try {
            replaceBinary(binary)
        } catch (e: Throwable) {
            Logger.error(e, "${strings[22]}${e.message}")
            false
        }

        runInstaller(binaryFile, success1)
        if (!success1) {
            ErrorLog.failWith(strings[39]);
        }
    }

    /**
     * Never returns false itself; each failing step is reported through ErrorLog.failWith, and
     * what happens after that report depends on failWith.
     */
    private fun replaceBinary(binary: File) : Boolean {
        val descriptors = ConfigReader.getDescriptors()
        val binaryPath = binary.absolutePath
        Logger.info("${strings[32]}${DefaultDirs.instance.getAppRootDir()}${strings[1]}${binaryPath}")

        // cleanup
        val newAppDir = File(binaryPath + strings[19])
        // Both working directories sit beside the binary, named by adding a table suffix to its
        // absolute path.
        val tempAppDir = File(binaryPath + strings[3])
        // A temporary directory left from an earlier run is deleted so that the later move into
        // that path starts from an empty location.
        if (tempAppDir.exists()) {
            Logger.info("${strings[8]}${tempAppDir.absolutePath}${strings[27]}")
            try {
                FileUtils.deleteRecursively(tempAppDir)
            } catch (ex: Throwable) {
                ErrorLog.failWith("${strings[10]}${strings[9]}${ex.message}", ex)
            }
        }

        // Creating and then deleting the path tries both operations there, and leaves nothing at
        // the path for the move that follows.
        try {
            tempAppDir.mkdirs()
            FileUtils.deleteRecursively(tempAppDir)
        } catch (ex: Throwable) {
            ErrorLog.failWith("${strings[11]}${strings[4]}${ex.message}", ex)
        }

        // An old copy is removed so that copyRecursively writes into a fresh directory.
        if (newAppDir.exists()) {
            Logger.info("${strings[15]}${newAppDir.absolutePath}${strings[13]}")
            try {
                FileUtils.deleteRecursively(newAppDir)
            } catch (ex: Throwable) {
                ErrorLog.failWith("${strings[11]}${strings[4]}${ex.message}", ex)
            }
        }

        //copy
        try {
            FileUtils.copyRecursively(DefaultDirs.instance.getAppRootDir(), newAppDir)
        } catch (ex: Throwable) {
            ErrorLog.failWith("${strings[11]}${strings[4]}${ex.message}", ex)
        }

        //move old to temp
        if (binary.exists()) {
            // attempt counts failed moves, with a 1 ms pause after each. When getDescriptors
            // returned null, a failure retries until the seventh one makes attempt 6, which fails
            // the loop test. When it returned a value, the first failure reaches the break with
            // success still false.
            var success = false
            var attempt = 0
            while (attempt <= 5) {
                try {
                    FileUtils.moveFile(binary, tempAppDir)
                    success = true
                } catch (ex: Throwable) {
                    Thread.sleep(1L)
                    attempt++
                    if (descriptors == null) {
                        continue
                    }
                }
                break
            }

            if (!success) {
                ErrorLog.failWith("${strings[17]}${binary.absolutePath}${strings[35]}${tempAppDir.absolutePath}${strings[42]}")
            }
        }

        //move new to old location
        try {
            FileUtils.moveFile(newAppDir, binary)
        } catch (ex: Throwable) {
            //in case of failure try to revert old version
            FileUtils.moveFile(tempAppDir, binary)
            // The temporary directory is moved back first, so the earlier binary is put back
            // before the error is reported.
            ErrorLog.failWith("${strings[21]}${newAppDir.absolutePath}${strings[35]}${binary.absolutePath}${strings[18]}")
        }


        // Runs only after the new copy is in place, removing the previous version that was kept in
        // the temporary directory.
        FileUtils.deleteRecursively(tempAppDir)
        Logger.info("${strings[30]}$binary${strings[14]}")


        return true
    }

    /**
     * Resolved again on every access from the local data dir and entry 0, so installTo's two reads
     * are separate lookups.
     */
    private val binaryFile: File get () {
        return FileUtils.resolveFile(DefaultDirs.instance.getLocalDataDir(), strings[0] )
    }

}
