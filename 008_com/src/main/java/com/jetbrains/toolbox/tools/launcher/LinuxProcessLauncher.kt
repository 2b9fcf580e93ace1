/*
 * Launches a Linux tool by running its command, resolved under the installation directory, through
 * the shared executeCommand helper.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import org.tinylog.kotlin.Logger

class LinuxProcessLauncher(override val processes: ProcessRunner) : ProcessLauncher {
    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        // With no command set, logs a warning and returns null.
        toolParameters.command ?: return Logger.warn("Could not launch tool, command is not specified").let { null }

        return executeCommand(toolParameters, processParameters)
    }
}
