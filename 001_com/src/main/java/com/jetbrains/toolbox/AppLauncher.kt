/*
 * Starts an installed tool's process. launch logs the descriptor and, on macOS, tries the
 * app-bundle route first, falling back to later routes if it throws. It then prefers an explicit
 * executable named by the artifact description, and otherwise picks a route by archive type: Run
 * and Copy scan the install directory (Windows only), while Dmg uses the bundle route. Every route
 * ends in execute, which either waits via runWithTimeout or starts the process under a RunMode
 * derived from the pinned flag or the per-user settings in settingsSource. Log and error texts
 * come from a 30-entry table filled once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ArchiveType
import org.tinylog.kotlin.Logger
import java.io.File

class AppLauncher(
    private val application: InstalledTool,
    private val settingsSource: FileSettingsStore
) {
    fun launch(
        arguments: List<String>,
        wait: Boolean = false,
        background: Boolean = false,
        additionalEnvironment: Map<String, String> = emptyMap()
    ) {
        // The log line joins table entries with the settings, the install path and the settings'
        // JSON form.
        val tag = strings[19]
        val settings = application.settings
        val installPath = strings[23]
        val installPathPath = application.installPath
        val symbolPlusPlus = strings[0]
        val descriptor = application.settings
        val json = descriptor.toJsonString()
        Logger.info(tag + settings + installPath + installPathPath + symbolPlusPlus + json)

        val artifact = application.settings.artifact
        // On macOS, a successful bundle launch returns at once. Any Throwable is logged and
        // swallowed, so the routes below still get a chance to run.
        if (EnvironmentInfo.instance.isMacOs) {
            try {
                return launchFromAppDir(arguments, wait, background, additionalEnvironment)
            } catch (t: Throwable) {
                val infoTag = strings[24]
                val applicationFile = application.file
                val symbolPlusTmp = strings[2]
                val message = t.message
                Logger.info(infoTag + applicationFile + symbolPlusTmp + message)
            }
        }
        val executable = artifact.description
        // A non-empty description is taken as a path inside the install directory and wins over
        // the archive type.
        if (executable != "") {
            return launchExecutable(executable, arguments, wait, additionalEnvironment)
        }
        // Any archive type other than Run, Copy or Dmg logs the artifact name and throws, so no
        // launch happens for it.
        return when (artifact.type) {
            ArchiveType.Run,
            ArchiveType.Copy -> launchFromDirectory(arguments, wait, additionalEnvironment)
            ArchiveType.Dmg -> launchFromAppDir(arguments, wait, background, additionalEnvironment)
            else -> {
                Logger.c(strings[17] + artifact.name)
                ErrorThrower.throwWithCause(strings[27] + artifact.type + strings[11])
            }
        }
    }

    fun launchApp() = launch(emptyList())

    fun launchProject(projectPath: String) {
        // Checks that the path exists before launching, throws a plain Exception rather than using
        // ErrorThrower, and passes the path as the single argument.
        if (!File(projectPath).exists()) {
            throw Exception(strings[13] + projectPath)
        }
        launch(listOf(projectPath))
    }

    fun launchUrl(url: String) {
        launch(listOf(url))
    }

    private fun launchFromAppDir(
        arguments: List<String>,
        wait: Boolean,
        background: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!EnvironmentInfo.instance.isMacOs) {
            ErrorThrower.throwWithCause(strings[22])
        }

        val appDir = File(application.installPath)

        if (!appDir.exists()) {
            ErrorThrower.throwWithCause(strings[28] + appDir.canonicalPath)
        }

        // When the artifact is enabled, the bundle is the single entry that FileUtils2 finds
        // inside the install directory. Otherwise the install directory itself must end with table
        // entry 3.
        val bundleDir = if (application.settings.artifact.isEnabled) {
            FileUtils2.findSingleFile(appDir)
        } else {
            if (!appDir.canonicalPath.endsWith(strings[3])) {
                ErrorThrower.throwWithCause(strings[26] + appDir.canonicalPath)
            }
            appDir
        }

        Logger.a(strings[6] + bundleDir)

        // For a background launch, the executable found by Registry is used. Tags are prepended
        // only when arguments are present; with no arguments, the process gets an empty argument
        // list, without the tags.
        if (background) {
            val exec = Registry.instance.findExecutable(application.file)
            if (exec != null) {
                val tags = application.settings.artifact.tags
                val args = if (arguments.isNotEmpty()) tags + arguments else emptyList()
                return execute(exec, args, wait, additionalEnvironment)
            }
        }

        val executable = application.settings.artifact.description
        if (executable.isNotEmpty()) {
            // The description is resolved against application.file. If that file does not exist,
            // the code falls back to a Registry lookup, and if both yield nothing it continues to
            // the generic launch below.
            val exec = FileUtils2.resolveFile(application.file, executable).let {
                if (it.exists()) it else Registry.instance.findExecutable(application.file)
            }
            if (exec != null) {
                val tags = application.settings.artifact.tags
                return execute(exec, tags + arguments, wait, additionalEnvironment)
            }
        }

        val tags = application.settings.artifact.tags
        val path = bundleDir.canonicalPath
        // This is the final fallback: it runs the fixed program in entry 5 with entry 10 and the
        // bundle path. With arguments [p] and tags [t], the list becomes [entry 10, path, entry 4,
        // t, p].
        val additionalEntries = mutableListOf(strings[10], path)
        if (arguments.isNotEmpty()) {
            additionalEntries.add(strings[4])
            additionalEntries.addAll(tags)
            additionalEntries.addAll(arguments)
        }

        execute(File(strings[5]), additionalEntries, wait, additionalEnvironment)
    }

    private fun launchExecutable(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The executable path is resolved inside the install directory, and the artifact tags
        // always precede the caller's arguments.
        val exec = FileUtils2.resolveInside(File(application.installPath), execPath)
        val tags = application.settings.artifact.tags
        execute(exec, tags + arguments, wait, additionalEnvironment)
    }

    private fun launchFromDirectory(
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        if (!EnvironmentInfo.instance.isWindowsOs) {
            ErrorThrower.throwWithCause(strings[29])
        }

        val exeDir = File(application.installPath)
        if (!exeDir.exists()) {
            ErrorThrower.throwWithCause(strings[1] + exeDir.canonicalPath)
        }

        // Succeeds only when exactly one file passes SuffixFileFilter2. Zero matches, several
        // matches or a failed listing all lead to a logged error, which joins the names with entry
        // 8.
        val exes = exeDir.listFiles(SuffixFileFilter2)
        if (exes != null && exes.size == 1) {
            val file = exes.single()
            Logger.a(strings[12] + file)
            val tags = application.settings.artifact.tags
            execute(file, tags + arguments, wait, additionalEnvironment)
            return
        }

        val details = exes?.joinToString(strings[8])
        val error = strings[21] + details
        Logger.a(error)
        ErrorThrower.throwWithCause(error)
    }

    private fun execute(
        path: File,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String, String>
    ) {
        // The process runs with the executable's parent folder as its working directory.
        val workingDir = path.parentFile

        // A waiting launch goes through runWithTimeout with no RunMode. Otherwise runAs receives
        // the mode chosen by resolveRunAs.
        if (wait) {
            ProcessRunner.instance.runWithTimeout(path, arguments, workingDir, additionalEnvironment)
        } else {
            ProcessRunner.instance.runAs(path, arguments, workingDir, additionalEnvironment, resolveRunAs())
        }
    }

    /**
     * A pinned tool always runs as administrator. Otherwise the per-user settings decide, and
     * missing settings default to RunAsUser.
     */
    private fun resolveRunAs(): RunMode {
        return if (application.isPinned) {
            RunMode.RunAsAdministrator
        } else {
            val settingsForUser = settingsSource.readSettings(application)
            if (settingsForUser != null) {
                if (settingsForUser.runAsAdministrator) {
                    RunMode.RunAsAdministrator
                } else {
                    RunMode.RunAsUser
                }
            } else {
                RunMode.RunAsUser
            }
        }
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the string table, stored in two length-prefixed parts with different keys
        init {
            // The table is filled in two passes. The first starts with chunk length 2 and key 33.
            // The second restarts pos, switches to new input, uses '!'.code (33) as its first
            // chunk length and uses key 45. Entries keep counting from where the first pass
            // stopped.
            val result = arrayOfNulls<String>(30)
            var count = 0
            var input = ""
            var length = "".length
            var chunk = 2
            var pos = -1
            var key = 33
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decryptString(key, decryptChars(input.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = input[pos].code
                } else if (!secondPart) {
                    input = ""
                    length = "".length
                    chunk = '!'.code
                    pos = -1
                    key = 45
                    secondPart = true
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            val decoded = result as Array<String>
            strings = decoded
        }

        private fun decryptChars(inpChars: String): CharArray {
            val chars = inpChars.toCharArray()
            if (chars.size < 2) {
                // Entries one character long get an extra XOR with 0x31.
                chars[0] = (chars[0].code xor 0x31).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 33, index 0 XORs with 33 xor 99 = 66. With key 45, it XORs with 45 xor
                // 99 = 78.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 21
                    2 -> 32
                    3 -> 41
                    4 -> 100
                    5 -> 67
                    else -> 49
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
