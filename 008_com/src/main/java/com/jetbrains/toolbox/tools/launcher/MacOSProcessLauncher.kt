/*
 * Launches a macOS tool by one of three routes. A background run starts the executable resolved
 * from the plist. When getMacAppUnderDirectory returns something other than the installation
 * folder and a command is set, the command runs directly. Otherwise `/usr/bin/open -n` opens the
 * app. Every route ends in ProcessLauncher.executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path
import java.io.File

class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver,
    override val processes: ProcessRunner
) : ProcessLauncher {
    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }

        val toolArguments = toolParameters.arguments
        val processArguments = processParameters.arguments

        if (processParameters.background) {
            val executable = pListHelper.resolveExecutablePath(installationFolder)
            if (executable != null) {
                val allArguments = if (processArguments.isNotEmpty()) toolArguments + processArguments else emptyList()
                return executeProcess(executable.toFile(), processParameters.copy(arguments = allArguments))
            }
        }

        val appDirectory = getMacAppUnderDirectory(fileSystem, installationFolder)

        // A differing result, including null, sends control to running the command directly when
        // one is set.
        if (appDirectory != installationFolder) {
            val command = toolParameters.command
            if (command != null) {
                val executable = getExecutable(command, installationFolder)

                return executeProcess(
                    executable,
                    processParameters.copy(arguments = toolArguments + processArguments)
                )
            }
        }

        // Falls back to the installation folder when no app directory was found.
        val args = arguments((appDirectory ?: installationFolder).toFile(), processArguments, toolArguments)
        if (processParameters.useOpenW) {
            // -W makes open wait for the app to exit, and it is inserted ahead of -n and the path.
            args.add(0, "-W")
        }
        return executeProcess(File("/usr/bin/open"), processParameters.copy(arguments = args))
    }

    /**
     * Prefers the command resolved under the install path, then the plist executable, and finally
     * the unresolved command path even if that file is missing.
     */
    private fun getExecutable(command: Path, installPath: Path): File {
        val commandPath = installPath.resolve(command)
        return if (fileSystem.exists(commandPath))
            commandPath.toFile()
        else
            pListHelper.resolveExecutablePath(installPath)?.toFile() ?: commandPath.toFile()
    }


    /**
     * Builds open arguments, where -n starts a new instance and --args forwards tool then process
     * arguments; e.g. tool [a] and process [b] give -n path --args a b.
     */
    private fun arguments(appDirectory: File, processArguments: List<String>, toolArguments: List<String>) =
        mutableListOf("-n", appDirectory.canonicalPath).apply {
            if (processArguments.isNotEmpty() || toolArguments.isNotEmpty()) {
                add("--args")
                addAll(toolArguments)
                addAll(processArguments)
            }
        }


}
