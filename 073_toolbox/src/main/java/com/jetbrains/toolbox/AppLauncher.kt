/*
 * Starts an installed item's application as a separate process, choosing the route from the
 * platform and the item's package info. launch is the single entry point; launchWithoutArgs,
 * launchProject and launchUrl only shape its argument list. Each route that finds a target ends in
 * startProcess, which runs from the executable's folder. It either waits with a timeout or starts
 * at a run level taken from the item flag and the settings FileSettingsStore loads. Message texts
 * come from thirty strings the companion decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PackageType
import kotlin.b.c
import org.tinylog.b.VX
import java.io.File

class AppLauncher(private val context: InstalledItem, private val environment: FileSettingsStore) {
    fun launch(arguments: List<String>,
               wait: Boolean = false,
               background: Boolean = false,
               additionalEnvironment: Map<String, String> = emptyMap()) {
        VX.j.b(strings[28] + context.settings + strings[13] + context.installPath + strings[24] + context.settings.toJsonString())
        // On macOS the app-directory route is tried first, whatever the package info says. Any
        // Throwable is passed with the item file and its message to VX.j, and the version and
        // channel checks below then run.
        if (PlatformInfo.isMac) {
            try {
                launchFromAppDir(arguments, wait, background, additionalEnvironment)
                return
            } catch (e: Throwable) {
                val logger = VX.j
                val prefix = strings[0]
                val separator = strings[10]
                logger.b(prefix + context.file + separator + e.message)
            }
        }
        val packageInfo = context.settings.packageInfo
        val version = packageInfo.version
        val channel = packageInfo.channel
        // Order matters here. A non-empty version wins over the channel and is used as the
        // executable's path relative to the install directory. Only with an empty version do Dmg,
        // then Run or Copy, choose a route.
        if (version != "") {
            launchExecutable(version, arguments, wait, additionalEnvironment)
            return
        } else if (channel == PackageType.Dmg) {
            launchFromAppDir(arguments, wait, background, additionalEnvironment)
            return
        } else if (channel == PackageType.Run || channel == PackageType.Copy) {
            launchListedFile(arguments, wait, additionalEnvironment)
            return
        }
        // Any other channel ends here, with the package info JSON sent to VX.j and the channel
        // placed in the error text.
        val log = VX.j
        val logPrefix = strings[14]
        val json = packageInfo.toJson()
        log.d(logPrefix + json)
        val messagePrefix = strings[23]
        val messageSuffix = strings[5]
        ErrorReporter.report(messagePrefix + channel + messageSuffix)
    }

    fun launchWithoutArgs() {
        launch(emptyList())
    }

    /**
     * Launch the installed application with a specific project file, throws exception if the project file is missing
     */
    fun launchProject(projectPath: String) {
        if (File(projectPath).exists()) {
            launch(listOf(projectPath))
        } else {
            val prefix = strings[25]
            throw Exception(prefix + projectPath)
        }
    }

    fun launchUrl(url: String) {
        launch(listOf(url))
    }

    /**
     * Mac-specific launch method
     */
    private fun launchFromAppDir(arguments: List<String>,
                                 wait: Boolean,
                                 background: Boolean,
                                 additionalEnvironment: Map<String, String>) {
        // A non-macOS platform and a missing install directory are both reported, and the method
        // goes on only if report returns.
        if (!PlatformInfo.isMac) {
            ErrorReporter.report(strings[16])
        }
        val installDir = File(context.installPath)
        if (!installDir.exists()) {
            val prefix = strings[12]
            val canonicalPath = installDir.canonicalPath
            ErrorReporter.report(prefix + canonicalPath)
        }
        // The bundle path comes from a scan for a single file when isScanForApp is set. Otherwise
        // it is the install directory itself when its canonical path passes b with strings[17]. In
        // any other case a report takes the place of a value.
        val appFilePath =
            if (context.settings.packageInfo.isScanForApp) {
                FileUtils.findSingleFile(installDir)
            } else if (installDir.canonicalPath.b(strings[17])) {
                installDir
            } else {
                ErrorReporter.report(strings[4] + installDir.canonicalPath)
            }
        VX.j.a(strings[7] + appFilePath)
        // A background launch prefers the default found for context.file. With no arguments it
        // passes nothing at all, dropping mimeTypes too; with any argument, mimeTypes go before
        // it.
        if (background) {
            val physicalDefault = Defaults.findDefault(context.file)
            if (physicalDefault != null) {
                startProcess(
                    executable = physicalDefault,
                    arguments = if (arguments.isEmpty()) emptyList() else context.settings.packageInfo.mimeTypes + arguments,
                    wait = wait,
                    additionalEnvironment = additionalEnvironment
                )
                return
            }
        }
        // With a version set, a file of that name under context.file is used if it exists, else
        // the default again. If both give null, the code falls through to the generic command.
        val applicationVersion = context.settings.packageInfo.version
        if (applicationVersion.length > 0) {
            val executableVersionPackageFile = FileUtils.resolveChild(context.file, context.settings.packageInfo.version)
            val appExecutable =
                if (executableVersionPackageFile.exists()) executableVersionPackageFile
                else Defaults.findDefault(context.file)
            if (appExecutable != null) {
                startProcess(appExecutable, context.settings.packageInfo.mimeTypes + arguments, wait, additionalEnvironment)
                return
            }
        }
        // Builds the command for the executable at strings[3]. For arguments ["a.txt"] and
        // mimeTypes ["x"] the list is strings[8], the bundle path, strings[2], "x", "a.txt". With
        // no arguments only the first two entries are sent.
        val processArguments = mutableListOf<String>(strings[8], appFilePath.canonicalPath)
        if (arguments.isNotEmpty()) {
            processArguments.add(strings[2])
            processArguments += context.settings.packageInfo.mimeTypes
            processArguments += arguments
        }
        startProcess(File(strings[3]), processArguments, wait, additionalEnvironment)
    }

    /**
     * Launches the given executable of the installed item
     * @param executable relative path to the executable (relative to the InstalledItem's install path)
     */
    private fun launchExecutable(executable: String,
                                 arguments: List<String>,
                                 wait: Boolean,
                                 additionalEnvironment: Map<String, String>) {
        // resolveWithinRoot anchors the relative path at the install directory, and mimeTypes
        // always precede the caller's arguments.
        val executableFile = FileUtils.resolveWithinRoot(File(context.installPath), executable)
        startProcess(executableFile,
                context.settings.packageInfo.mimeTypes + arguments,
                wait,
                additionalEnvironment)
    }

    /**
     * Lists the files at the InstalledItem's installPath and runs the single one accepted by [AppFileFilter]
     */
    private fun launchListedFile(arguments: List<String>,
                                 wait: Boolean,
                                 additionalEnvironment: Map<String, String>) {
        // As in the macOS route, a wrong platform or missing folder is reported, and execution
        // continues only if report returns.
        if (!PlatformInfo.isWindows) {
            ErrorReporter.report(strings[15])
        }
        val appDir = File(context.installPath)
        if (!appDir.exists()) {
            val prefix = strings[20]
            val canonicalPath = appDir.canonicalPath
            ErrorReporter.report(prefix + canonicalPath)
        }
        // listFiles gives null when the path is not a readable directory. Only exactly one
        // accepted file is launched, with mimeTypes placed before the arguments.
        val runnableScripts = appDir.listFiles(AppFileFilter)
        if (runnableScripts != null && runnableScripts.size == 1) {
            val singleRunnableScript = runnableScripts.c()
            VX.j.a(strings[26] + singleRunnableScript)
            startProcess(
                executable = singleRunnableScript,
                arguments = context.settings.packageInfo.mimeTypes + arguments,
                wait = wait,
                additionalEnvironment = additionalEnvironment
            )
            return
        }
        // Zero matches, several matches or a null listing all end here. Names are joined with
        // strings[22], and a null listing makes append add the text "null". The message goes to
        // VX.j and then to report.
        val message = StringBuilder(strings[9])
            .append(runnableScripts?.joinToString(strings[22]))
            .toString()
        VX.j.a(message)
        ErrorReporter.report(message)
    }

    /**
     * Starts the executable from its parent directory, waiting for it when [wait] is set
     */
    private fun startProcess(executable: File,
                             arguments: List<String>,
                             wait: Boolean,
                             additionalEnvironment: Map<String, String>) {
        // The process runs from the executable's own folder. Only the non-waiting path consults
        // resolveRunLevel, so no run level is passed when waiting.
        val workingDir = executable.parentFile
        if (wait) {
            ProcessHelper.runProcessWithTimeout(executable, arguments, workingDir, additionalEnvironment)
        } else {
            ProcessHelper.runProcessAs(executable, arguments, workingDir, additionalEnvironment, resolveRunLevel())
        }
    }

    /**
     * Runs as administrator when the item is flagged or its stored settings require it
     */
    private fun resolveRunLevel(): RunAsMode =
        if (context.isFlagged) RunAsMode.RunAsAdministrator
        else if (environment.loadSettings(context)?.requiresAdministrator() == true) {
            // The stored settings may be absent. Only an explicit true from requiresAdministrator
            // elevates; null or false gives RunAsUser.
            RunAsMode.RunAsAdministrator
        } else RunAsMode.RunAsUser

    private companion object {
        private val strings: Array<String>

        /**
         * Fills 30 slots from two encoded segments. The first segment starts with a 15-char piece
         * and uses key 106: with segment at -1, each piece is stored and, while text remains,
         * continue@outer reads the next. When the first segment ends, the variables switch to the
         * second segment, whose first piece is 9 chars. Every later piece uses key 95 with segment
         * 0 until the text ends and break@outer exits. The cast assumes every slot was filled.
         */
        init {
            val ss = arrayOfNulls<String>(30)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var pieceLength = '\u000f'
            var position = -1
            // Two encoded segments, each a run of length-prefixed pieces decoded with its own key
            outer@ while (true) {
                var key = 106
                position++
                var piece = encoded.substring(position, position + pieceLength.code)
                var segment = -1
                while (true) {
                    val decoded = decode(key, unmask(piece))
                    when (segment) {
                        0 -> {
                            ss[count++] = decoded
                            position += pieceLength.code
                            if (position < encodedLength) {
                                pieceLength = encoded[position]
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            ss[count++] = decoded
                            position += pieceLength.code
                            if (position < encodedLength) {
                                pieceLength = encoded[position]
                                continue@outer
                            }
                            encoded = ""
                            encodedLength = "".length
                            pieceLength = '\t'
                            position = -1
                        }
                    }
                    // Reached only after the switch to the second segment or after storing a
                    // second-segment piece. position then steps past the length char before the
                    // next substring.
                    key = 95
                    position++
                    piece = encoded.substring(position, position + pieceLength.code)
                    segment = 0
                }
            }
            strings = ss as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            // One-char pieces get an extra XOR with 0x21 before decode applies key and masks.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x21).toChar()
            }
            return cs
        }

        // XORs every char with the key and a mask that cycles over seven values
        private fun decode(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                val mask = when (index % 7) {
                    0 -> 110
                    1 -> 18
                    2 -> 111
                    3 -> 58
                    4 -> 64
                    5 -> 41
                    else -> 33
                }
                cs[index] = (cs[index].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
