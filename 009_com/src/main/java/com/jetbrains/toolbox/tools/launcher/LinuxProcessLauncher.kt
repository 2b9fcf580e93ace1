/*
 * Launches tools on Linux by running their command through the shared executeCommand path, and
 * refuses to launch when the tool has no command.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.Processes
import org.tinylog.kotlin.Logger

class LinuxProcessLauncher(
    override val processes: Processes = com.jetbrains.toolbox.interop.Processes,
) : ProcessLauncher {
    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ) {
        // With no command there is nothing to resolve, so the launch only logs a warning and
        // returns.
        if (toolParameters.command == null) {
            Logger.warn("Could not launch tool, command is not specified")
            return
        }

        executeCommand(toolParameters, processParameters)
    }
}
