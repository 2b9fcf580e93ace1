/*
 * Launches tools on macOS by choosing among three ways to start them. For background launches it
 * runs the executable named in the app's plist. If the tool has a command, it resolves that
 * command inside the installation folder, falling back to the plist executable. Otherwise it
 * starts the app bundle through /usr/bin/open. Each path ends in executeProcess, with the argument
 * list built for that path.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.Processes
import okio.FileSystem
import okio.Path
import java.io.File

class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver = PlistHelper,
    override val processes: Processes = Processes,
) : ProcessLauncher {
    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ) {
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }

        val toolArguments = toolParameters.arguments
        val processArguments = processParameters.arguments

        // The background path is taken only when the plist yields an executable. Otherwise control
        // falls through to the command or open paths.
        if (processParameters.background) {
            pListHelper.resolveExecutablePath(installationFolder)?.let {
                // Tool arguments are passed only together with process arguments. For example,
                // tool [a] with process [] gives [], while tool [a] with process [p] gives [a, p].
                val allArguments = if (processArguments.isNotEmpty()) toolArguments + processArguments else emptyList()
                executeProcess(it.toFile(), processParameters.copy(arguments = allArguments))
                return
            }
        }

        toolParameters.command?.let {
            val executable = getExecutable(it, installationFolder)

            executeProcess(
                executable,
                processParameters.copy(arguments = toolArguments + processArguments)
            )
            return
        }

        // For example, useOpenW with tool [a] and process [p] gives arguments -W -n <canonical app
        // path> --args a p. Here -W makes open wait for the app to exit and -n opens a new
        // instance.
        executeProcess(
            File("/usr/bin/open"),
            processParameters.copy(
                arguments = (if (processParameters.useOpenW) listOf("-W") else emptyList()) +
                    arguments(installationFolder.toFile(), processArguments, toolArguments)
            )
        )
    }

    /**
     * Prefers the command file if it exists under the install path. Otherwise it tries the plist
     * executable, and as a last resort it returns the nonexistent command path anyway.
     */
    private fun getExecutable(command: Path, installPath: Path): File {
        val commandPath = installPath.resolve(command)
        if (fileSystem.exists(commandPath)) {
            return commandPath.toFile()
        }
        return pListHelper.resolveExecutablePath(installPath)?.toFile() ?: commandPath.toFile()
    }

    private fun arguments(appDirectory: File, processArguments: List<String>, toolArguments: List<String>): List<String> {
        val allArguments = mutableListOf("-n", appDirectory.canonicalPath)

        // Everything after --args goes to the app itself. With no process arguments the tool
        // arguments are dropped too, so only -n and the path remain.
        if (processArguments.isNotEmpty()) {
            allArguments.add("--args")
            allArguments.addAll(toolArguments)
            allArguments.addAll(processArguments)
        }

        return allArguments
    }
}
