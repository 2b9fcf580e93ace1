/*
 * Starts an installed tool by choosing a launch route from the platform and the item's install
 * request. The routes are a macOS bundle, a named executable, or a single matching executable in a
 * Windows install folder. Every route ends in runProcess, which runs the file from its parent
 * folder. runProcess either waits for the process or starts it detached with a run mode drawn from
 * the item's updatable flag and its stored settings. Log and error texts come from a table decoded
 * once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType

import java.io.File

import org.tinylog.kotlin.Logger

class AppLauncher constructor(private val app: ToolboxItem, private val context: FileSettingsStorage) {

    /**
     * The order of the routes matters. On macOS the bundle route is tried first, and any Throwable
     * from it is logged and swallowed so the checks below still run. A non-empty executable wins
     * over the package type, so Dmg, Run and Copy are consulted only when no executable is named.
     * Any other package type is logged and reported as a failure.
     */
    fun launch(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
        Logger.info(strings[11] + this.app.baseItem + strings[25] + this.app.installPath + strings[20] + this.app.baseItem.summary())

        if (OperatingSystem.isMac()) try {
            this.launchInstalled(arguments, wait, background, additionalEnvironment)
            return
        } catch (thrown: Throwable) {
            Logger.info(strings[5] + this.app.appFile + strings[23] + thrown.message)
        }

        val installRequest = this.app.baseItem.installRequest()
        val executable = installRequest.executable()

        if (executable != "") {
            this.launchExecutable(executable, arguments, wait, additionalEnvironment)
            return
        }

        if (installRequest.packageType() == PackageType.Dmg) {
            this.launchInstalled(arguments, wait, background, additionalEnvironment)
            return
        }

        if (installRequest.packageType() == PackageType.Run || installRequest.packageType() == PackageType.Copy) {
            this.launchFromFolder(arguments, wait, additionalEnvironment)
            return
        }

        Logger.c(strings[7] + installRequest.description())
        ErrorReporter.fail(strings[28] + installRequest.packageType() + strings[17])
    }

    fun launchDefault() {
        this.launch(emptyList())
    }

    /**
     * The path is checked on disk before launching, so a missing project raises an Exception
     * naming the path instead of starting the tool.
     */
    fun openProject(projectPath: String) {
        if (!File(projectPath).exists()) {
            throw Exception(strings[6] + projectPath)
        }

        this.launch(listOf(projectPath))
    }

    fun openUrl(url: String) {
        this.launch(listOf(url))
    }
 
    /**
     * Three attempts are made in turn. With background set, an executable found inside appFile is
     * run directly. Next, a configured executable is resolved under appFile, falling back to a
     * search of appFile. Last comes a fixed command given the bundle path.
     */
    private fun launchInstalled(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OperatingSystem.isMac()) {
            ErrorReporter.fail(strings[2])
        }

        val appDir = File(this.app.installPath)
 
        if (!appDir.exists()) {
            ErrorReporter.fail(strings[8] + appDir.canonicalPath)
        }

        var appBundle: File

        // When the request holds an app bundle it is looked up inside the install folder.
        // Otherwise the folder itself must be the bundle, judged by its canonical path suffix.
        if (this.app.baseItem.installRequest().containsAppBundle()) {
            appBundle = FileUtils.findAppBundle(appDir)
        } else {
            appBundle = appDir
            if (!appDir.canonicalPath.endsWith(strings[27])) {
                ErrorReporter.fail(strings[10] + appDir.canonicalPath)
            }
        }

        Logger.a(strings[29] + appBundle)

        if (background) {
            val musl = ArchiveManager.findExecutable(this.app.appFile)

            if (musl != null) {
                // Launch arguments are added only when caller arguments exist. With no arguments
                // the process starts with an empty argument list.
                val commandArgs = if (arguments.isEmpty()) emptyList() else this.app.baseItem.installRequest().launchArguments() + arguments
                this.runProcess(musl, commandArgs, wait, additionalEnvironment)
                return
            }
        }

        if (this.app.baseItem.installRequest().executable().length > 0) {
            val jetBrainsApp = FileUtils.resolveChild(this.app.appFile, this.app.baseItem.installRequest().executable())

            val musl = if (jetBrainsApp.exists())
                jetBrainsApp
            else
                ArchiveManager.findExecutable(this.app.appFile)

            if (musl != null) {
                this.runProcess(musl, this.app.baseItem.installRequest().launchArguments() + arguments, wait, additionalEnvironment)
                return
            }
        }

        // Worked example: with arguments ["/p"] and launch arguments ["-x"], the list becomes
        // [strings[3], bundlePath, strings[18], "-x", "/p"]. With no arguments it is just
        // [strings[3], bundlePath].
        val commandArgs = mutableListOf(strings[3], appBundle.canonicalPath)
        if (!arguments.isEmpty()) {
            commandArgs.add(strings[18])
            commandArgs.addAll(this.app.baseItem.installRequest().launchArguments())
            commandArgs.addAll(arguments)
        }

        this.runProcess(File(strings[4]), commandArgs, wait, additionalEnvironment)
    }
 
    private fun launchExecutable(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        val install = File(this.app.installPath)
        // Launch arguments from the install request always come before the caller's arguments.
        val interpreter = this.app.baseItem.installRequest().launchArguments() + arguments
        // execPath is resolved against the install folder, not the current directory.
        this.runProcess(FileUtils.resolveExecutable(install, execPath), interpreter, wait, additionalEnvironment)
    }

    private fun launchFromFolder(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {

        if (!OperatingSystem.isWindows()) {
            ErrorReporter.fail(strings[0])
        }

        val appDir = File(this.app.installPath)
 
        if (!appDir.exists()) {
            ErrorReporter.fail(strings[14] + appDir.canonicalPath)
        }

        // listFiles returns null when the path is not a readable directory, and that case shares
        // the error path below.
        val executables = appDir.listFiles(AppDirFilter)

        // Exactly one match is required. Zero or several matches are reported along with the names
        // found.
        if (executables != null && executables.size == 1) {
            val file = executables.first()
            Logger.a(strings[22] + file)
            this.runProcess(file, this.app.baseItem.installRequest().launchArguments() + arguments, wait, additionalEnvironment)
            return
        }

        // When the listing is null, string concatenation appends the text "null" in place of the
        // names.
        val message = strings[15] + executables?.joinToString(strings[24])

        Logger.a(message)
        ErrorReporter.fail(message)
    }

    /**
     * The executable's parent folder becomes the working directory. The run mode applies only to
     * launches that do not wait.
     */
    private fun runProcess(path: File, args: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        val workingDir = path.parentFile
        if (wait) {
            ProcessManager.executeAndWait(path, args, workingDir, additionalEnvironment)
        } else {
            ProcessManager.execute(path, args, workingDir, additionalEnvironment, resolveRunMode())
        }
    }

    /**
     * An updatable item always runs as administrator, whatever its settings say. Otherwise the
     * stored per-app setting decides, and missing settings mean running as user.
     */
    private fun resolveRunMode(): ExecutionMode {
        if (this.app.isUpdatable) return ExecutionMode.RunAsAdministrator

        val appSettings = this.context.loadSettings(this.app)

        return if (appSettings != null)
            if (appSettings.runAsAdministrator()) ExecutionMode.RunAsAdministrator
            else ExecutionMode.RunAsUser
        else
            ExecutionMode.RunAsUser
    }

    companion object {
        // encoded string table in two blocks: each chunk after the first is prefixed with its length
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Entries are filled in order across both blocks. The second block restarts pos and
            // uses its own key and first-chunk length.
            val result = arrayOfNulls<String>(30)
            var index = 0
            var blob = ""
            var length = blob.length
            var key = 68
            var chunkLength = '0'.code
            var firstBlock = true
            var pos = -1
            while (true) {
                pos++
                result[index++] = decode(key, unmask(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                } else if (firstBlock) {
                    firstBlock = false
                    blob = ""
                    length = blob.length
                    key = 74
                    chunkLength = '\r'.code
                    pos = -1
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only chunks shorter than two characters get their first character XORed with 0x34.
            // Longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt cycles with period seven, so index 8 uses 8 % 7 = 1, salt 98, combined
                // with the block's key.
                val salt = when (i % 7) {
                    0 -> 49
                    1 -> 98
                    2 -> 112
                    3 -> 56
                    4 -> 80
                    5 -> 16
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
