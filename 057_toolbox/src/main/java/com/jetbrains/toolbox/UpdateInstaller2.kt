/*
 * Installs, uninstalls and configures the app by overriding AbstractInstaller hooks, using text
 * constants that the companion decodes once when the class loads. install waits a bounded time on
 * ProcessRunner.scanForPaths for the target, copies the source bundle to a temporary path,
 * replaces the target with it, then reports the outcome to runInstaller. applyRunOnStartup
 * proceeds only when sourcePath starts with the resolved install directory. The remaining
 * overrides pick helper executables, filter URLs and choose an app name.
 */
package com.jetbrains.toolbox

import java.io.File

import kotlin.Yy

import org.tinylog.kotlin.Logger

/**
 * sourcePath comes from an environment variable, or else the runtime directory; it is both the
 * copy source and the prefix checked in applyRunOnStartup.
 */
class UpdateInstaller2(
    commandLine: CommandLine,
    logFile: File,
    private val sourcePath: String = System.getenv(STRINGS[23]) ?: AppPaths.getRuntimeDir().absolutePath
) : AbstractInstaller(commandLine, logFile) {

    override fun install(installTarget: String) {
        val installDir = getInstallDir()
        installDir.mkdir()

        if (installTarget.isNotEmpty()) {
            // Counting down 3000 by 500 allows at most six one-second sleeps, so the wait stays
            // bounded even if scanForPaths keeps returning true.
            var attempts = 6 * 500 // 6 seconds max

            while (attempts > 0 && ProcessRunner.scanForPaths(listOf(installTarget))) {
                Thread.sleep(1000)
                attempts -= 500
            }
        }

        // An empty target means a fresh install, placed in the install directory under the runtime
        // directory's name.
        val executablePath = if (installTarget.isEmpty()) {
            FileUtils.resolveFile(installDir, AppPaths.getRuntimeDir().name).absolutePath
        } else {
            installTarget
        }

        Logger.info(STRINGS[14] + executablePath)

        val targetDir = File(executablePath)
        val source = File(sourcePath)

        var success = true

        // First copy the app bundle with a temp name
        val tempPath = executablePath + STRINGS[17]
        // Copying to a temporary path first leaves any existing target untouched if the copy
        // fails; overwrite true replaces a leftover temporary copy.
        try {
            source.copyRecursively(File(tempPath), true)
        } catch (throwable: Throwable) {
            Logger.c(STRINGS[28] + sourcePath + STRINGS[20] + tempPath)
            success = false
        }
        // Each later step runs only while success is still true, so a failed copy or delete skips
        // the rename.
        if (success && targetDir.exists()) {
            success = targetDir.delete()
            if (success.not()) {
                Logger.c(STRINGS[7] + executablePath)
            }
        }
        if (success) {
            success = File(tempPath).renameTo(targetDir)
            if (success.not()) {
                Logger.c(STRINGS[2] + tempPath + STRINGS[6] + executablePath)
            }
        }

        // make the installed app executable
        targetDir.setExecutable(true)

        // runInstaller gets the result before the failure branch throws, so it runs on failure
        // too.
        runInstaller(getInstallDir(), success)
        if (!success) {
            ErrorLogger.showError(STRINGS[30])
            throw Yy()
        }
    }

    override fun uninstall() {
        val executable = FileUtils.resolveFile(AppPaths.getBaseDir(), STRINGS[24])
        setStartupEnabled(false)
        executable.delete()
    }

    private val helper: DesktopEntryInstaller = DesktopEntryInstaller()

    override fun applyRunOnStartup(runOnStartup: Boolean) {
        if (stateStore.isReadOnly()) return

        // When sourcePath lies outside the install directory, the startup flow runs with the
        // current state and the call aborts before any desktop entries are installed.
        if (getInstallDir().absolutePath.let(sourcePath::startsWith).not()) {
            Logger.info(STRINGS[3])
            runStartupFlow(stateStore.current())
            throw ToolboxException(STRINGS[16])
        }

        helper.installFromResources()

        super.applyRunOnStartup(runOnStartup)
    }

    /**
     * toRealPath resolves symlinks so the prefix check compares real paths; it throws if the
     * directory is missing, and the unresolved path is returned instead.
     */
    private fun getInstallDir(): File {
        val dir = FileUtils.resolveFile(AppPaths.getConfigDir(), STRINGS[26])

        return try {
            val newDir = dir.toPath().toRealPath().toFile()
            Logger.info(STRINGS[10] + newDir)
            newDir
        } catch (e: Throwable) {
            Logger.info(STRINGS[34] + e.message)
            dir
        }
    }

    override fun setStartupEnabled(enabled: Boolean) {
        if (enabled) {
            val link = FileUtils.resolveFile(AppPaths.getUpdateDir(), STRINGS[11])
            if (!link.exists()) {
                link.mkdir()
            }
            helper.installDesktopEntries(link, true)
        } else {
            // Disabling deletes a single entry under the update directory, while enabling creates
            // the directory if needed and writes entries into it.
            FileUtils.resolveFile(FileUtils.resolveFile(AppPaths.getUpdateDir(), STRINGS[27]), STRINGS[9]).delete()
        }
    }

    override fun setInstalledPath(filename: String) {
        // The first tool found wins and gets the file itself; the fallback gets the file's parent
        // directory, and nothing runs if neither is found.
        val primaryTool = AppPaths.findExecutable(STRINGS[22])
        if (primaryTool != null) {
            ProcessRunner.executeAs(primaryTool, listOf(filename), null, mode = ExecutionMode.RunAsUser)
            return
        }
        val secondaryTool = AppPaths.findExecutable(STRINGS[35])
        if (secondaryTool != null) {
            ProcessRunner.executeAs(secondaryTool, listOf(File(filename).parent), null, mode = ExecutionMode.RunAsUser)
        }
    }

    override fun handleUrl(url: String) {
        // A matching URL returns early and never reaches super; the second pattern applies only
        // when the environment setting contains the marker.
        if (urlValidator.matches(STRINGS[19], url)) return

        if (Settings.instance.envValue.contains(STRINGS[21], ignoreCase = true)
            && urlValidator.matches(STRINGS[33], url)
        ) {
            return
        }

        Logger.info(STRINGS[39] + url + STRINGS[13])

        super.handleUrl(url)
    }

    override fun getAppName(): String {
        val executablePath: File? = AppPaths.findExecutable(STRINGS[1])
        return if (executablePath?.isFile == true && executablePath.exists()) STRINGS[0] else STRINGS[32]
    }

    public override fun createSettingsPage(stateStore: AppStateStore<ChannelSettings>, manager: SettingsManager): SettingsPage {
        return SettingsPage(AppPaths.getBaseDir().path, stateStore)
    }

    companion object {
        // Encoded string constants, decoded once from two blocks
        private val STRINGS: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            // Blocks are appended in order, so STRINGS indices run through the first block, then
            // the second.
            val strings = ArrayList<String>(41)
            decodeBlock("", 8, 33, strings)
            decodeBlock("", 39, 82, strings)
            return strings.toTypedArray()
        }

        // Each entry is followed by one char holding the length of the next entry
        private fun decodeBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
            // firstLength sizes the first entry; later lengths come from the separator chars, and
            // the loop ends once index reaches the block's end.
            var index = 0
            var length = firstLength
            while (true) {
                into.add(decode(key, toChars(block.substring(index, index + length))))
                index += length
                if (index >= block.length) return
                length = block[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char entries get an extra xor with 0x4e before decode.
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 100
                    1 -> 103
                    2 -> 20
                    3 -> 89
                    4 -> 73
                    5 -> 4
                    else -> 78
                }
                // Example: index 9 gives 9 % 7 = 2, mask 20, so that char is xored with key xor
                // 20.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
