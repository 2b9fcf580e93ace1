/*
 * Starts an installed product as an operating-system process, using its launch configuration and
 * the current platform. launch logs first, then on macOS tries the install-directory route. It
 * next prefers a configured executable path, and otherwise picks a route by package type. Every
 * route that starts something ends in runProcess. runProcess either waits through
 * ProcessTools.execute or starts with an elevation mode from resolveRunLevel, which reads the
 * item's silent flag and its stored settings. Log and dialog text comes from a 30-entry table that
 * the companion object decodes on initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Handles launching installed applications or opening files with them.
 *
 * Resolves app-specific executables and defaults to OS behaviors where appropriate.
 */
class AppLauncher(
    private val context: InstalledItem,
    private val settings: FileSettingsStore
) {

    /**
     * Launches the application with given arguments.
     *
     * Uses macOS-specific `open` logic or delegates to a resolved executable.
     */
    fun launch(
        arguments: List<String>,
        wait: Boolean = false,
        background: Boolean = false,
        additionalEnvironment: Map<String, String> = emptyMap()
    ) {
        Logger.info(
            STRINGS[5] + context.getProduct() + STRINGS[20] + context.getInstallPath() + STRINGS[9] +
                    context.getProduct().getVersion()
        )

        if (SystemInfo.isMac()) {
            // On macOS any Throwable from the install-directory route is only logged, and control
            // falls through to the configuration-based routes below.
            try {
                launchFromInstallDir(arguments, wait, background, additionalEnvironment)
                return
            } catch (t: Throwable) {
                val message = STRINGS[10] + context.getInstallDir() + STRINGS[12] + t.message
                Logger.info(message)
            }
        }

        val launch = context.getProduct().getLaunchConfig()
        val path = launch.getExecutablePath()
        // A non-empty executable path takes precedence over the package type.
        if (path != "") {
            return launchExecutable(path, arguments, wait, additionalEnvironment)
        }

        // Run and Copy packages go through the app-directory route, and Dmg goes through the
        // install-directory route. Any other type logs the configuration name and reports the type
        // in an error dialog.
        when (launch.getPackageType()) {
            PackageType.Dmg -> {
                return launchFromInstallDir(arguments, wait, background, additionalEnvironment)
            }

            PackageType.Run, PackageType.Copy -> {
                return launchFromAppDir(arguments, wait, additionalEnvironment)
            }

            else -> {
                val message = STRINGS[24] + launch.getName()
                Logger.c(message)
                val error = STRINGS[0] + launch.getPackageType() + STRINGS[1]
                Dialogs.error(error)
            }
        }
    }

    /**
     * Launches the app with no additional arguments.
     */
    fun launchDefault() {
        // Uses the defaults: no arguments, not waiting, not in the background.
        launch(listOf())
    }

    /**
     * Opens a project path using the app, ensuring the file exists.
     *
     * @throws Exception if the project doesn't exist
     */
    fun openProject(projectPath: String) {
        // The path must exist on disk and is then passed as the sole launch argument.
        if (!File(projectPath).exists()) throw Exception(STRINGS[13] + projectPath)
        launch(listOf(projectPath))
    }

    /**
     * Opens a given URL using the launched app.
     */
    fun openUrl(url: String) {
        // The URL is passed as the sole argument without any check.
        launch(listOf(url))
    }

    /**
     * Launches the application from the install directory on macOS.
     */
    private fun launchFromInstallDir(
        arguments: List<String>,
        wait: Boolean,
        background: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!SystemInfo.isMac()) {
            val error = STRINGS[11]
            Dialogs.error(error)
        }

        val dir = File(context.getInstallPath())
        if (!dir.exists()) {
            val error = STRINGS[27] + dir.canonicalPath
            Dialogs.error(error)
        }

        // If the configuration says the app lives inside the directory, the single file found
        // there is used. Otherwise the directory itself is used when its canonical path ends with
        // table entry 7.
        val appDir = when {
            context.getProduct().getLaunchConfig().isAppInsideDir() -> FileUtils.findSingleFile(dir)
            dir.canonicalPath.endsWith(STRINGS[7]) -> dir
            else -> {
                val error = STRINGS[14] + dir.canonicalPath
                Dialogs.error(error)
            }
        }

        val message = STRINGS[29] + appDir
        Logger.a(message)

        // A background launch uses the executable that AppLocator finds. Configured arguments are
        // prepended only when the caller passed some: [] gives [], and ["a"] gives the configured
        // list plus "a".
        if (background) {
            val executable = AppLocator.findExecutable(context.getInstallDir())
            if (executable != null) {
                runProcess(
                    executable,
                    if (arguments.isNotEmpty()) context.getProduct().getLaunchConfig().getArguments() + arguments
                    else emptyList(),
                    wait,
                    additionalEnvironment
                )
                return
            }
        }

        if (context.getProduct().getLaunchConfig().getExecutablePath().isNotEmpty()) {
            val exec = FileUtils.resolveChild(
                context.getInstallDir(),
                context.getProduct().getLaunchConfig().getExecutablePath()
            )
            // If the resolved configured path is absent, AppLocator supplies a fallback. When both
            // are null, control reaches the command built below.
            val binary = if (exec.exists()) exec else AppLocator.findExecutable(context.getInstallDir())
            if (binary != null) {
                runProcess(
                    binary,
                    context.getProduct().getLaunchConfig().getArguments() + arguments,
                    wait,
                    additionalEnvironment
                )
                return
            }

        }

        // The command runs through the fixed program in entry 19. Caller arguments are appended
        // only when non-empty, after separator entry 25 and the configured arguments.
        val cmd = mutableListOf(STRINGS[23], appDir.canonicalPath)
        if (arguments.isNotEmpty()) {
            cmd.add(STRINGS[25])
            cmd.addAll(context.getProduct().getLaunchConfig().getArguments())
            cmd.addAll(arguments)
        }

        runProcess(File(STRINGS[19]), cmd, wait, additionalEnvironment)
    }

    /**
     * Launches an executable based on configuration.
     */
    private fun launchExecutable(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The path is resolved within the install root, and configured arguments come before the
        // caller's.
        val exec = FileUtils.resolveWithinRoot(File(context.getInstallPath()), execPath)
        runProcess(exec, context.getProduct().getLaunchConfig().getArguments() + arguments, wait, additionalEnvironment)
    }

    /**
     * Launches the only file in the install directory accepted by [ExecutableFileFilter] (Windows).
     */
    private fun launchFromAppDir(
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!SystemInfo.isWindows()) {
            val error = STRINGS[8]
            Dialogs.error(error)
        }

        val dir = File(context.getInstallPath())
        if (!dir.exists()) {
            val error = STRINGS[22] + dir.canonicalPath
            Dialogs.error(error)
        }

        val files = dir.listFiles(ExecutableFileFilter)
        // Exactly one matching file is expected. The message lists any matches joined by entry 17,
        // or shows null when the listing itself returned null.
        if (files == null || files.size != 1) {
            val error = STRINGS[28] + files?.joinToString(STRINGS[17])
            Logger.a(error)
            Dialogs.error(error)
        }

        // single() takes the lone match found by the filter.
        val exec = files.single()
        Logger.a(STRINGS[18] + exec)
        runProcess(exec, context.getProduct().getLaunchConfig().getArguments() + arguments, wait, additionalEnvironment)
    }

    /**
     * Handles low-level logic of launching processes with correct escalation or environment.
     */
    private fun runProcess(
        path: File,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The process runs from the executable's own directory.
        val workingDir = path.parentFile
        // Waiting launches go through execute without an elevation mode. Only fire-and-forget
        // launches consult resolveRunLevel.
        if (wait) {
            ProcessTools.execute(path, arguments, workingDir, additionalEnvironment)
        } else {
            ProcessTools.executeAs(path, arguments, workingDir, additionalEnvironment, resolveRunLevel())
        }
    }

    /**
     * Determines how to elevate app permissions based on user settings and app launcher state.
     */
    private fun resolveRunLevel(): ElevationMode {
        // Silent items always run as administrator, whatever the stored settings say.
        if (context.isSilent()) return ElevationMode.RunAsAdministrator

        // Shadows the constructor property; with no stored settings for this item the launch runs
        // as user.
        val settings = settings.getSettings(context)
        return if (settings != null) {
            if (settings.isRunAsAdministrator()) ElevationMode.RunAsAdministrator else ElevationMode.RunAsUser
        } else {
            ElevationMode.RunAsUser
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = loadStrings() as Array<String>

        // Unpacks the two encoded string blocks: each chunk is prefixed by its length.
        private fun loadStrings(): Array<String?> {
            // Two blocks fill one table, and index carries over between them. Their first chunks
            // are 13 and 22 characters long, and they are decoded with keys 73 and 81.
            val table = arrayOfNulls<String>(30)
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\r'.code
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(73, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = data[offset].code
            }
            data = ""
            length = data.length
            chunk = '\u0016'.code
            offset = -1
            while (true) {
                offset++
                table[index++] = decode(81, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = data[offset].code
            }
            return table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR with 0x4c.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 125
                    2 -> 53
                    3 -> 109
                    4 -> 13
                    5 -> 49
                    else -> 76
                }
                // Each character is XORed with the key XOR a mask chosen by position modulo 7. For
                // example, position 7 reuses mask 78, so with key 73 it is XORed with 73 xor 78.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
