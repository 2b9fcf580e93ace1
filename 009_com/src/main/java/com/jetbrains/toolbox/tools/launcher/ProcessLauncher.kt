/*
 * Defines the platform contract for starting a tool process, with shared default helpers that run
 * it through a ProcessRunner. executeCommand resolves the tool's command against its installation
 * directory and appends the process arguments after the tool arguments. It then hands off to
 * executeProcess. executeProcess runs the executable from its own parent directory and either
 * waits for it or forks it, depending on the wait flag.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

interface ProcessLauncher {
    val processes: ProcessRunner

    fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters = ProcessParameters())

    fun executeProcess(file: File, processParameters: ProcessParameters) {
        // The working directory is always the executable's parent folder, not the caller's current
        // directory.
        val workingDir = File(file.parent)
        // The waiting branch passes the output and error handlers with a 20-minute timeout.
        // asAdmin is used only in the fork branch.
        if (processParameters.wait) {
            processes.executeProcessAndWait(
                executablePath = file,
                arguments = processParameters.arguments,
                workingDirectory = workingDir,
                handleOut = processParameters.handleOut,
                handleErr = processParameters.handleErr,
                additionalEnvironment = processParameters.additionalEnvironment,
                timeout = 20.minutes
            )
        } else {
            processes.forkProcessNoWait(
                executablePath = file,
                arguments = processParameters.arguments,
                workingDirectory = workingDir,
                additionalEnvironment = processParameters.additionalEnvironment,
                asAdmin = processParameters.asAdmin
            )
        }
    }

    /**
     * This does nothing when command is null. The canonical path resolves any ".." segments and
     * symlinks before execution. Argument order is tool arguments first, then process arguments.
     */
    fun executeCommand(toolParameters: ToolParameters, processParameters: ProcessParameters) {
        toolParameters.command?.let { command ->
            val executablePath = File(toolParameters.installationDirectory.resolve(command).toFile().canonicalPath)
            executeProcess(
                executablePath, processParameters.copy(
                    arguments = toolParameters.arguments + processParameters.arguments
                )
            )
        }
    }
}
