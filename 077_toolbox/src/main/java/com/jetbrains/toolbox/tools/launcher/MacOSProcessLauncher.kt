/*
 * Launches a tool on macOS along one of three routes, tried in order: the property-list executable
 * for background runs, the tool's own command when the install folder is not itself the app
 * bundle, and otherwise the open utility. Each route passes a copy of ProcessParameters with its
 * final arguments to executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path

class MacOSProcessLauncher(private val fileSystem: FileSystem, private val pListHelper: PlistResolver, override val processes: ProcessRunner) : ProcessLauncher {
    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }

        val toolArguments = toolParameters.arguments
        val processArguments = processParameters.arguments

        if (processParameters.background) {
            val background = pListHelper.resolveExecutablePath(installationFolder)
            if (background != null) {
                // Tool arguments are passed only together with non-empty process arguments;
                // otherwise the background executable starts with no arguments.
                val arguments = if (processArguments.isNotEmpty()) toolArguments + processArguments else emptyList()
                return executeProcess(background.toFile(), processParameters.copy(arguments = arguments))
            }
        }
        // This route is taken only when the bundle found under the folder differs from the folder
        // itself and the tool declares a command.
        if (getMacAppUnderDirectory(fileSystem, installationFolder) != installationFolder) {
            val command = toolParameters.command
            if (command != null) {
                val executable = getExecutable(command, installationFolder)
                return executeProcess(executable, processParameters.copy(arguments = toolArguments + processArguments))
            }
        }

        // Fallback: let open launch the bundle itself; "-W" before "-n" makes open wait until the app exits.
        return executeProcess(File("/usr/bin/open"), processParameters.copy(arguments = (if (processParameters.useOpenW) listOf("-W") else emptyList()) +
            arguments(installationFolder.toFile(), processArguments, toolArguments)))
    }

    private fun getExecutable(command: Path, installPath: Path): File {
        val commandPath = installPath.resolve(command)
        // Prefers the command under the install path, then the property-list executable, and
        // finally the command path even when it does not exist.
        return if (fileSystem.exists(commandPath)) commandPath.toFile() else pListHelper.resolveExecutablePath(installPath)?.toFile() ?: commandPath.toFile()
    }

    /**
     * Arguments to pass to 'open' call on Mac. see 'open' man for details.
     */
    private fun arguments(
        appDirectory: File,
        processArguments: List<String>,
        toolArguments: List<String>
    ): List<String> {
        // "-n" asks open for a new instance even if the app is already running.
        val arguments = mutableListOf("-n")
        arguments.add(appDirectory.canonicalPath)
        // Example: tool ["-x"] and process ["a"] give "-n", the path, "--args", "-x", "a"; empty
        // process arguments drop both lists.
        if (processArguments.isNotEmpty()) {
            arguments.add("--args")
            arguments.addAll(toolArguments)
            arguments.addAll(processArguments)
        }
        return arguments
    }
}
