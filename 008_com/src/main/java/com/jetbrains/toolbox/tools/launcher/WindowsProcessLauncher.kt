/*
 * Launches tools on Windows. With an explicit command, launching is handed to executeCommand.
 * Without one, the installation directory is searched for a single .exe file, which is started
 * with the tool's arguments placed before the caller's.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class WindowsProcessLauncher(
    private val fileSystem: FileSystem,
    override val processes: ProcessRunner
) : ProcessLauncher {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ): ProcessHandle? {
        // A non-null command takes precedence, and the whole tool parameters are passed on
        // unchanged.
        return if(toolParameters.command != null) {
            executeCommand(toolParameters, processParameters)
        } else {
            val applicationFolder = toolParameters.installationDirectory
            if (!fileSystem.exists(applicationFolder)) {
                errorResult("Application directory not found: $applicationFolder")
            }

            // Without an explicit command, the directory must hold exactly one executable
            val executables = fileSystem.list(applicationFolder).filter { it.toFile().name.endsWith(".exe") }
            if (executables.size != 1) {
                val error = "Too many .exe files: ${executables.joinToString(", ")}"
                Logger.debug(error)
                errorResult(error)
            }

            val executableFile = executables.first()
            Logger.debug("Found executable: $executableFile")

            // Tool arguments come first. For example, tool arguments ["-a"] plus caller arguments
            // ["file.txt"] run the executable with -a file.txt, and copy keeps every other process
            // setting.
            executeProcess(
                file = executableFile.toFile(),
                processParameters = processParameters.copy(
                    arguments = toolParameters.arguments + processParameters.arguments
                )
            )
        }
    }
}
