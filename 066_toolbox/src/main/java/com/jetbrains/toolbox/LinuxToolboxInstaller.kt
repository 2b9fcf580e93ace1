/*
 * Installs and manages the application on Linux: it copies a source tree into a temporary sibling
 * of the target, swaps that copy into place, and then applies startup settings against the
 * resolved install path. Other overrides turn the startup entry on or off, open URLs, and register
 * files through external executables found by ToolboxPaths. All log messages and path names come
 * from the STRINGS table, which the companion object builds once when the class is initialized. In
 * install, the order of copy, delete, rename and startup update matters, because each step runs
 * only if the earlier ones succeeded.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.b.pM
import org.tinylog.kotlin.Logger

class LinuxToolboxInstaller(
    commandLine: SettingsRecord,
    logFile: File,
    private val sourcePath: String = System.getenv(STRINGS[33]) ?: ToolboxPaths.instance.updatesDir.absolutePath
) : ToolboxInstaller(commandLine, logFile) {
    /**
     * Acts only when settings.settingsBridge is false. If sourcePath does not lie under the
     * resolved install root, it logs, calls the overload with settings.userId and throws, so
     * neither Companion.install nor super runs.
     */
    override fun applyStartupSetting(runOnStartup: Boolean) {
        if (!settings.settingsBridge) {
            val toolboxRootPath = resolveInstallPath().absolutePath
            if (!sourcePath.startsWith(toolboxRootPath)) {
                Logger.info(STRINGS[11])
                applyStartupSetting(settings.userId)
                throw ToolboxException(STRINGS[7])
            }
            Companion.install()
            super.applyStartupSetting(runOnStartup)
        }
    }

    /**
     * Returns one of two table entries, depending on whether the looked-up executable exists as a
     * regular file.
     */
    override val installerName: String
        get() {
            val executable = ToolboxPaths.instance.findExecutable(STRINGS[18])
            if (executable != null && executable.isFile && executable.exists())
                return STRINGS[30]
            return STRINGS[37]
        }

    override fun createInstaller(v: SettingsStore, manager: SettingsManager): DesktopEntryHandler = DesktopEntryHandler(
        ToolboxPaths.instance.configDir.path, v
    )

    /**
     * Returns early on the first match. Otherwise it delegates to super unless both conditions
     * hold: the XDG config home contains the entry (ignoring case) and the URL matches the second
     * pattern.
     */
    override fun open(url: String) {
        if (ToolboxInstaller.matches(STRINGS[39], url))
            return

        val useXDG = PlatformInfo.getXdgConfigHome()
        if (!useXDG.contains(STRINGS[36], ignoreCase = true) || !ToolboxInstaller.matches(STRINGS[20], url)) {
            Logger.info(STRINGS[0] + url + STRINGS[1])
            super.open(url)
        }
    }

    /**
     * Startup is disabled before the config file is deleted; the delete result is not checked.
     */
    override fun uninstall() {
        val configFile = resolveFile(ToolboxPaths.instance.configDir, STRINGS[25])
        setStartupEnabled(false)
        configFile.delete()
    }

    /**
     * mkdir creates only the last directory level. Disabling deletes a file two levels below
     * binDir.
     */
    override fun setStartupEnabled(enabled: Boolean) {
        if (enabled) {
            val startupDir = resolveFile(ToolboxPaths.instance.binDir, STRINGS[40])
            if (!startupDir.exists()) startupDir.mkdir()
            Companion.setUpEnvironment(startupDir, true)
        } else resolveFile(resolveFile(ToolboxPaths.instance.binDir, STRINGS[32]), STRINGS[17]).delete()
    }

    /**
     * Prefers the first executable, which gets the file itself. If neither executable is found,
     * nothing runs.
     */
    override fun registerFile(filename: String) {
        val executable = ToolboxPaths.instance.findExecutable(STRINGS[4])
        if (executable != null) {
            ProcessRunner.executeAs(
                executable,
                pM.a(filename),
                null,
                mode = RunAsMode.RunAsUser
            )
        } else {
            // fall back to the tool that works on the file's parent directory
            val fallbackExecutable = ToolboxPaths.instance.findExecutable(STRINGS[16])
            if (fallbackExecutable != null) {
                ProcessRunner.executeAs(fallbackExecutable, pM.a(File(filename).parent), null, mode = RunAsMode.RunAsUser)
            }
        }
    }

    override fun install(installTarget: String) {
        val installPath = resolveInstallPath()
        installPath.mkdir()

        var target = installTarget

        if (target.isNotEmpty()) {
            //wait until the file is not busy
            var counter = 3000
            while (counter > 0 && ProcessRunner.hasMatchingFile(pM.a(target))) {
                Thread.sleep(1 * 1000)
                counter -= 500
            }
        } else target = resolveFile(installPath, ToolboxPaths.instance.updatesDir.name).absolutePath

        Logger.info(STRINGS[23] + target)
        val tmpFile = target + STRINGS[29]
        // Tracks overall success: a failed copy, delete or rename sets it to false and skips the
        // later steps.
        var beRemoved = true
        try {
            File(sourcePath).copyRecursively(File(tmpFile), true)
        } catch (err: Throwable) {
            Logger.c(STRINGS[38] + sourcePath + STRINGS[35] + tmpFile)
            beRemoved = false
        }

        val installDir = File(target)

        if (beRemoved && installDir.exists()) {
            // File.delete removes only files and empty directories, so a non-empty target makes
            // this false and the rename is skipped.
            beRemoved = installDir.delete()
            if (!beRemoved)
                Logger.c(STRINGS[21] + target)
        }

        if (beRemoved) {
            beRemoved = File(tmpFile).renameTo(installDir)
            if (!beRemoved)
                Logger.c(STRINGS[9] + tmpFile + STRINGS[28] + target)
        }

        // Runs whether or not the earlier steps succeeded.
        installDir.setExecutable(true)

        // The success flag is passed on before fail is called, so startup settings are applied
        // even when install fails.
        applyStartupSetting(resolveInstallPath(), beRemoved)

        if (!beRemoved)
            fail(STRINGS[6])

    }

    /**
     * Returns the installers installation path
     * @return the resolved path where the installer is located, or the unresolved one if resolving fails
     */
    private fun resolveInstallPath(): File {
        val dataDir = ToolboxPaths.instance.dataDir
        val rawInstallDir = resolveFile(dataDir, STRINGS[13])
        var linkedPath: File
        try {
            // toRealPath follows symbolic links and throws if the path does not exist; that case
            // lands in the catch and returns the raw path.
            linkedPath = rawInstallDir.toPath().toRealPath().toFile()
            Logger.info(STRINGS[22] + linkedPath)
        } catch (err: Throwable) {
            Logger.info(STRINGS[34] + err.message)
            linkedPath = rawInstallDir
        }
        return linkedPath
    }

    /**
     * Inherits from StartupHelper, which supplies the install and setUpEnvironment calls made
     * through Companion.
     */
    companion object : StartupHelper() {
        // string table decoded once when the class is initialized
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Reads length-prefixed chunks into a 41-slot table. After each chunk, the code of the
         * character at pos gives the next chunk's length. The first pass uses key 26 and an
         * initial length of 39; the second uses key 10 and 8, and it ends when pos reaches the
         * data length.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(41)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 39
            var pos = -1
            outer@ while (true) {
                var key = 26
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, prepareChars(chunk))
                    if (stage == 0) {
                        table[count++] = decoded
                        pos += chunkLength
                        if (pos >= dataLength) break@outer
                        chunkLength = data[pos].code
                    } else {
                        table[count++] = decoded
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        dataLength = data.length
                        chunkLength = 8
                        pos = -1
                    }
                    key = 10
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only single-character chunks get an extra XOR with 0x62 on their first character.
         */
        private fun prepareChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask picked by index mod 7. For example, index 3
         * with key 26 uses 26 xor 94 = 68, and index 7 wraps back to mask 15. intern returns the
         * canonical String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 15
                    1 -> 24
                    2 -> 2
                    3 -> 94
                    4 -> 66
                    5 -> 26
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
