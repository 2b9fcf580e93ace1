/*
 * Defines how platform launchers start tools and supplies shared helpers that turn parameters into
 * a ProcessRunner call. executeCommand resolves the command under the installation directory and
 * hands off to executeProcess, which either blocks or forks depending on processParameters.wait.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import okio.Path
import java.io.File
import kotlin.time.Duration.Companion.minutes

interface ProcessLauncher {
    fun launch(
        toolParameters: ToolParameters, processParameters: ProcessParameters = ProcessParameters()
    ): ProcessHandle?

    val processes: ProcessRunner

    fun executeProcess(file: Path, processParameters: ProcessParameters) = executeProcess(file.toFile(), processParameters)

    /**
     * Uses the executable's own directory as the working directory in both modes.
     */
    fun executeProcess(file: File, processParameters: ProcessParameters): ProcessHandle? {
        val handle: ProcessHandle?

        if (processParameters.wait) {
            // A blocking run is limited to 20 minutes and always yields a null handle.
            processes.executeProcessAndWait(
                file,
                processParameters.arguments,
                File(file.parent),
                processParameters.handleOut,
                processParameters.handleErr,
                processParameters.additionalEnvironment,
                20.minutes
            )
            handle = null
        } else {
            // Only the forked path honours asAdmin and returns a handle the caller can keep.
            handle = processes.forkProcessNoWait(
                file,
                processParameters.arguments,
                workingDir = File(file.parent),
                envVariables = processParameters.additionalEnvironment,
                asAdmin = processParameters.asAdmin
            )
        }

        return handle
    }

    /**
     * Returns null when no command is set; tool arguments precede process arguments.
     */
    fun executeCommand(toolParameters: ToolParameters, processParameters: ProcessParameters) =
        toolParameters.command?.let { command ->
            val executable = toolParameters.installationDirectory.resolve(command).toFile()
            // Canonicalizing resolves symlinks and ".." segments before launching.
            val execPath = executable.canonicalPath

            executeProcess(
                File(execPath), processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
            )
        }
}
