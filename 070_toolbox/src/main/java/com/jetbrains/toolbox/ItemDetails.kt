/*
 * Launches an installed item by choosing a strategy from the platform and the item's packaging.
 * launch dispatches to launchViaRunner, launchExecutable or launchFromFolder, and each of these
 * ends in startProcess. startProcess either runs the file with a timeout or runs it under the
 * RunMode that resolveRunMode derives from the item's update flag and its settings in the
 * FileSettingsRepository. launchProject and launchUrl wrap a single argument, and all log and
 * failure text comes from the string table in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import java.io.File
import org.tinylog.kotlin.Logger

class ItemDetails(private val app: InstalledItem, private val context: FileSettingsRepository) {
    fun launch(
        arguments: List<String>,
        wait: Boolean = false,
        background: Boolean = false,
        additionalEnvironment: Map<String,String> = emptyMap()
    ) {
        Logger.info("${strings[0]}${app.item}${strings[4]}${app.installPath}${strings[15]}${app.item.toJsonString()}");
        // On macOS the runner path is tried first. Any Throwable is logged and dispatch falls
        // through to the packaging checks, so a Dmg item whose first runner attempt failed goes
        // through launchViaRunner a second time.
        if (PlatformInfo.isMacOs()) {
            try {
                launchViaRunner(arguments, wait, background, additionalEnvironment);
                return;
            } catch (e: Throwable) {
                Logger.info("${strings[25]}${app.file}${strings[5]}${e.message}");
            }
        }
        val packaging = app.item.packaging;
        val executable = packaging.executable;
        // A non-empty executable takes priority over the package type.
        if (executable != "") {
            val e = executable;
            launchExecutable(e, arguments, wait, additionalEnvironment);
        } else if (packaging.type == PackageType.Dmg) {
            launchViaRunner(arguments, wait, background, additionalEnvironment);
        } else if (packaging.type == PackageType.Run || packaging.type == PackageType.Copy) {
            launchFromFolder(arguments, wait, additionalEnvironment);
        } else {
            // Package types other than Dmg, Run and Copy are logged with their display name and
            // reported through Failures.
            Logger.c("${strings[1]}${packaging.displayName}");
            Failures.failWithAll("${strings[12]}${packaging.type}${strings[8]}");
        }
    }

    fun launch() {
        launch(emptyList());
    }

    fun launchProject(projectPath: String) {
        // The path is checked before launching, and a missing path raises a plain Exception that
        // names it.
        if (!File(projectPath).exists()) {
            throw Exception("${strings[23]}$projectPath")
        }
        launch(listOf(projectPath))
    }

    fun launchUrl(url: String) {
        launch(listOf(url))
    }

    private fun launchViaRunner(
        arguments: List<String>,
        wait: Boolean,
        background: Boolean,
        additionalEnvironment: Map<String,String>
    ): Unit {
        // This path is valid only on macOS, and it needs the install directory to exist.
        if (!PlatformInfo.isMacOs()) {
            Failures.failWithAll(strings[20])
        } else {
            val appRoot = File(app.installPath);
            if (!appRoot.exists()) {
                Failures.failWithAll("${strings[17]}${appRoot.canonicalPath}");
            } else {
                // The bundle is the single child of the install root when the packaging asks for
                // it, or the root itself when its canonical path ends with strings[14]; any other
                // layout is reported through Failures.
                val appBundle = if (app.item.packaging.isFindSingleChild()) FileUtil.findSingleChildFile(appRoot) else if (appRoot.canonicalPath.endsWith(strings[14])) appRoot else {
                    Failures.failWithAll("${strings[24]}${appRoot.canonicalPath}");
                }
                
                Logger.a("${strings[10]}$appBundle");
                val extraArgs = app.item.packaging.extraArgs;
                // In background mode a mounted app found for app.file is started directly.
                // extraArgs are added only when the caller passed arguments, so an empty argument
                // list starts it with no arguments at all.
                if (background) {
                    val appFile = DmgMounter.findMountedApp(app.file);
                    if (appFile != null) {
                        startProcess(appFile, if (arguments.isEmpty()) emptyList() else extraArgs + arguments, wait, additionalEnvironment);
                        return;
                    }
                }
                val executable = app.item.packaging.executable;
                if (executable.isNotEmpty()) {
                    // The executable is resolved against app.file. If that file is missing, the
                    // mounted app is used instead, and if neither exists the code falls through to
                    // the generic command.
                    val executableFile = FileUtil.resolveFile(app.file, executable);
                    val appFile = executableFile.takeIf { it.exists() }
                        ?: DmgMounter.findMountedApp(app.file);
                    if (appFile != null) {
                        startProcess(appFile, extraArgs + arguments, wait, additionalEnvironment);
                        return;
                    }
                }
                // The fallback runs strings[13] with strings[6] and the bundle path. With
                // arguments [p] and extraArgs [x], the list becomes [strings[6], bundle,
                // strings[9], x, p]; with no arguments, neither strings[9] nor extraArgs are
                // added.
                val command =
                    mutableListOf(strings[6], appBundle.canonicalPath);
                if (arguments.isNotEmpty()) {
                    command.add(strings[9]);
                    command.addAll(extraArgs);
                    command.addAll(arguments);
                }
                startProcess(File(strings[13]), command, wait, additionalEnvironment);
            }
        }
    }

    private fun launchExecutable(
        execPath: String,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String,String>
    ) {
        // execPath is resolved against the install root through resolveWithinRoot, and the
        // packaging's extraArgs come before the caller's arguments.
        startProcess(
            FileUtil.resolveWithinRoot(File(app.installPath), execPath),
            app.item.packaging.extraArgs + arguments,
            wait,
            additionalEnvironment,
        );
    }

    private fun launchFromFolder(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String,String>) {
        if (!PlatformInfo.isWindowsOs()) {
            Failures.failWithAll(strings[21])
        } else {
            val appRoot = File(app.installPath);
            if (!appRoot.exists()) {
                Failures.failWithAll("${strings[29]}${appRoot.canonicalPath}")
            } else {
                // Only the top level of the install root is listed, through NameSuffixFilter, and
                // exactly one match is required.
                val appFiles = appRoot.listFiles(NameSuffixFilter)
                if (appFiles != null && appFiles.size == 1) {
                    val appFile = appFiles.single()
                    Logger.a("${strings[2]}$appFile")
                    startProcess(
                        appFile,
                        app.item.packaging.extraArgs + arguments,
                        wait, additionalEnvironment
                    );
                } else {
                    // Zero matches, several matches or a null listing all end here. A null listing
                    // appears as "null" in the message, because the template prints the result of
                    // the safe call.
                    val errorMessage = "${strings[16]}${appFiles?.joinToString(strings[28])}";
                    Logger.a(errorMessage)
                    Failures.failWithAll(errorMessage)
                }
            }
        }
    }

    private fun startProcess(
        path: File,
        arguments: List<String>,
        wait: Boolean,
        additionalEnvironment: Map<String,String>
    ) {
        // The process runs in the directory that contains the launched file.
        val workingDirectory = path.parentFile;
        // Waiting runs use runWithTimeout and take no RunMode, so resolveRunMode and the settings
        // lookup are reached only for non-waiting launches.
        if (wait) {
            ProcessLauncher.runWithTimeout(path, arguments, workingDirectory, additionalEnvironment);
        } else {
            ProcessLauncher.runAsUser(
                path,
                arguments,
                workingDirectory,
                additionalEnvironment,
                resolveRunMode(),
            );
        }
    }

    private fun resolveRunMode(): RunMode {
        // Updated items always run as administrator, and their settings are not loaded at all.
        if (app.isUpdated) {
            return RunMode.RunAsAdministrator;
        }
        val settings = context.loadSettings(app);
        // Missing settings count as RunAsUser.
        return if (settings != null && settings.isRunAsAdministrator()) RunMode.RunAsAdministrator else RunMode.RunAsUser;
    }

    companion object {
        // String table, decoded from two encoded parts with different keys when the class is loaded.
        private val strings: Array<String> = run {
            val result = Array(30) { "" }
            var count = 0
            var encoded = ""
            var chunkLength = 9
            var key = 116
            var pos = -1
            var secondPart = false
            // The loop reads two encoded parts into the same array. The first starts with length 9
            // and key 116; when it runs out, the second restarts at pos -1 with length 2 and key
            // 73, and count keeps growing, so its strings follow the first part's. The loop stops
            // once the second part is used up.
            while (true) {
                pos++
                result[count++] = decode(key, mask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < encoded.length) {
                    chunkLength = encoded[pos].code
                } else if (!secondPart) {
                    encoded = ""
                    chunkLength = 2
                    key = 73
                    pos = -1
                    secondPart = true
                } else {
                    break
                }
            }
            result
        }

        /**
         * Only chunks shorter than two characters change, by XOR of the first character with 0x6e.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        /**
         * The mask is key XOR a salt chosen by index mod 7; for example, at index 3 (salt 109) the
         * first part's key 116 gives mask 25, and the second part's key 73 gives 36.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 75
                    1 -> 111
                    2 -> 32
                    3 -> 109
                    4 -> 42
                    5 -> 114
                    else -> 110
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
