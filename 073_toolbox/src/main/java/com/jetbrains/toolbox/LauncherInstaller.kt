/*
 * Installs, starts and removes the launcher by overriding the platform hooks of ToolboxInstaller.
 * installFromPath copies the installation at executablePath to a temporary sibling of the target,
 * swaps it into place and then calls runInstaller. applyStartupSetting triggers that install and
 * aborts when executablePath fails the a check against the resolved roaming location. File names,
 * log texts and tool names all come from strings24, which the companion fills once at class load.
 * setAutoStart and registerPath change their fallback depending on whether Environment.getName
 * returns null, and checkUrl tries two openers before deferring to the superclass.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.b.VX

class LauncherInstaller(
    commandLine: LaunchOptions,
    logFile: File,
    private val executablePath: String = System.getenv(strings24[31])
        ?: AppPaths.instance.getToolsDir().getAbsolutePath()
) : ToolboxInstaller(commandLine, logFile) {

    companion object {
        // Encoded string table, decoded when the class is loaded
        private val strings24: Array<String> = run {
            val result = arrayOfNulls<String>(41)
            var index = 0
            var data = ""
            var length = data.length
            var partLength = '"'.code
            var key = 71
            var secondPart = false
            var offset = -1
            // Each pass skips the length character, decodes the next partLength characters, and
            // reads the character after them as the following segment's length. When the first
            // block is used up, the loop switches once to the second block with its own starting
            // length and key, and it stops when that block is used up too.
            while (true) {
                offset++
                result[index++] = decodeChars(key, prepareChars(data.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = data[offset].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                partLength = '\u0019'.code
                key = 14
                offset = -1
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        /**
         * A single instance is shared by every LauncherInstaller: applyStartupSetting runs it, and
         * setAutoStart has it install into the autostart directory.
         */
        @JvmField
        val startupInstaller: StartupInstaller = StartupInstaller(null)

        /**
         * A one-character segment has its character xored with an extra constant before
         * decodeChars runs.
         */
        private fun prepareChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key combined with a mask chosen by its index modulo 7. For
         * example, with key 71 the character at index 8 gets mask 117 and is xored with 71 xor 117
         * = 50. The result is interned, so equal entries share one String.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 117
                    2 -> 127
                    3 -> 124
                    4 -> 15
                    5 -> 108
                    else -> 65
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Runs three steps in order: copy to a temporary path, delete the old target, and rename the
     * copy onto the target. Each step runs only if every earlier one succeeded. runInstaller is
     * called with the outcome even after a failure, and only then does a failed install end in
     * ErrorReporter.fatalError.
     */
    override fun installFromPath(installTarget: String) {
        val process = Environment.getName()
        val realFile = getRealFile()
        realFile.mkdir()
        val targetPath: String
        if (installTarget.length > 0) {
            // Waits for the target to be released. Each round sleeps 1000 ms but subtracts only
            // 500, so the starting 3000 allows at most six rounds while isReferencedInDirs reports
            // the target. When Environment.getName returned null, the loop sleeps once and exits.
            var remaining = 3000
            while (remaining > 0 && (ProcessHelper.isReferencedInDirs(listOf(installTarget)) || process == null)) {
                Thread.sleep(1000)
                remaining -= 500
                if (process == null)
                    break
            }
            targetPath = installTarget
        } else {
            // With no explicit target, the install goes under the real roaming location, named
            // after the tools directory.
            targetPath = FileUtils.resolveChild(
                realFile,
                AppPaths.instance.getToolsDir().getName()
            ).getAbsolutePath()
        }
        val absolutePath: String = targetPath
        VX.j.b(strings24[28] + absolutePath)
        // The new copy is written beside the target first, so the existing installation stays
        // untouched until the copy has succeeded.
        val tempFile: String = absolutePath + strings24[11]
        var removed = try {
            File(this.executablePath).copyRecursively(File(tempFile), true)
            true
        } catch (throwable: Throwable) {
            VX.j.d(strings24[39] + this.executablePath + strings24[33] + tempFile)
            false
        }
        val toolboxFile = File(absolutePath)
        // A missing target counts as removed, so a first install goes straight to the rename.
        if (removed && toolboxFile.exists()) {
            removed = toolboxFile.delete()
            if (!removed) {
                VX.j.d(strings24[29] + absolutePath)
            }
        }
        var copied = removed
        if (removed) {
            // renameTo reports failure through its return value rather than an exception, which is
            // why the result is checked and logged.
            copied = File(tempFile).renameTo(toolboxFile)
            if (!copied) {
                VX.j.d(strings24[14] + tempFile + strings24[8] + absolutePath)
            }
        }
        toolboxFile.setExecutable(true)
        // getRealFile is evaluated again here, so its resolution is logged a second time.
        runInstaller(getRealFile(), copied)
        if (!copied) {
            ErrorReporter.fatalError(strings24[7])
        }

    }

    /**
     * Autostart is switched off before the installed file is deleted, and the result of delete is
     * not checked.
     */
    override fun uninstall() {
        val installedApp: File = FileUtils.resolveChild(AppPaths.instance.getInstallDir(), strings24[21])
        setAutoStart(false)
        installedApp.delete()
    }

    /**
     * Does nothing when the channel has setup disabled. When the a check fails, the method
     * reinstalls from the channel's install path and then throws, so neither startupInstaller nor
     * the superclass runs on that path.
     */
    override fun applyStartupSetting(runOnStartup: Boolean) {
        if (!getChannel().isSetupDisabled()) {
            if (!this.executablePath.a(getRealFile().getAbsolutePath())) {
                VX.j.b(strings24[3])
                installFromPath(getChannel().getInstallPath())
                throw FailureException(strings24[0])
            }
            startupInstaller.run()
            super.applyStartupSetting(runOnStartup)
            return
        }
    }

    /**
     * toRealPath resolves symbolic links and needs the path to exist. On any failure the message
     * is logged and the unresolved roaming child is returned instead.
     */
    private fun getRealFile(): File {
        val roamingFile: File = FileUtils.resolveChild(AppPaths.instance.getRoamingDir(), strings24[34])
        return try {
            val realPath: File = roamingFile.toPath().toRealPath().toFile()
            VX.j.b(strings24[37] + realPath)
            realPath
        } catch (th: Throwable) {
            VX.j.b(strings24[24] + th.message)
            roamingFile
        }
    }

    /**
     * Enabling creates the autostart directory if needed and installs the startup entry there. The
     * file under the bin directory is deleted when disabling, and also after enabling when
     * Environment.getName returned null.
     */
    override fun setAutoStart(enabled: Boolean) {
        val name = Environment.getName()
        if (enabled) {
            val autoStartDir = FileUtils.resolveChild(AppPaths.instance.getBinDir(), strings24[10])
            if (!autoStartDir.exists()) {
                autoStartDir.mkdir()
            }
            startupInstaller.install(
                autoStartDir,
                true
            )
            if (name != null) {
                return
            }
        }
        var binDir = AppPaths.instance.getBinDir()
        binDir = FileUtils.resolveChild(binDir, strings24[12])
        FileUtils.resolveChild(binDir, strings24[38]).delete()
    }

    /**
     * Opens filename with the first executable found. When that executable is missing, or
     * Environment.getName returned null, it also runs the second executable on the file's parent
     * directory. Both run with RunAsMode.RunAsUser.
     */
    override fun registerPath(filename: String) {
        val processName = Environment.getName()
        val fileOpener: File? = AppPaths.instance.findExecutable(strings24[18])
        if (fileOpener != null) {
            ProcessHelper.runProcessAs(fileOpener, listOf(filename), null, null, RunAsMode.RunAsUser)
            if (processName != null) {
                return
            }
        }
        val directoryOpener: File? = AppPaths.instance.findExecutable(strings24[30])
        if (directoryOpener != null) {
            val directory = File(filename).getParent()
            ProcessHelper.runProcessAs(directoryOpener, listOf(directory), null, null, RunAsMode.RunAsUser)
        }
    }

    /**
     * Returns as soon as the first opener accepts the URL. The second opener is tried only when
     * the env setting passes the d check against strings24[13]. Otherwise the URL is logged and
     * left to the superclass.
     */
    override fun checkUrl(url: String) {
        if (!helper.tryOpenWith(strings24[20], url)) {
            val env: String = SystemSettings.instance.getEnvSetting();
            if (env.d(strings24[13], true) && helper.tryOpenWith(strings24[36], url)) {
                return
            }
        } else {
            return
        }
        VX.j.b(strings24[19] + url + strings24[26])
        super.checkUrl(url)
    }

    public override fun getAppName(): String {
        val executable: File? = AppPaths.instance.findExecutable(strings24[23])
        // isFile already requires existence, so entry 4 is returned exactly when the executable is
        // found as a regular file, and entry 1 otherwise.
        return if (!(executable == null || !executable.isFile() || !executable.exists()))
            strings24[4]
        else
            strings24[1]
    }

    override fun createUpdater(
        settingsStore: SettingsStore,
        downloader: Downloader
    ): DesktopEntryProcessor {
        // downloader is unused; the processor gets only the install directory path and the
        // settings store.
        val installDir = AppPaths.instance.getInstallDir().getPath()
        return DesktopEntryProcessor(installDir, settingsStore)
    }
}
