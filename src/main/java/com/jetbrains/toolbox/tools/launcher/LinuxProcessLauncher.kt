/*
 * Resolves a tool's command against its installation directory to a canonical file and starts it.
 * It runs the file directly or through /usr/bin/setsid, which starts the command in a new session.
 * setsid is used only when the caller does not wait, the tool allows it, and the binary is usable.
 * Every launch passes the tool's arguments followed by the process arguments.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.isExecutable
import com.jetbrains.toolbox.common.io.isSystem
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Launches tools in Linux environments.
 *
 * If the process is not waited for, this might launch the tool in a new session, in case the platform allows it
 *
 * @see ProcessLauncher for more details
 */
@VisibleForTesting
class LinuxProcessLauncher(override val processes: ProcessRunner, private val fileSystem: FileSystem) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ): ProcessHandle? {
        // canonicalPath does file system I/O, so this must not run on the main thread.
        assertNotMainThread("java.io.File.canonicalPath")

        if (toolParameters.command == null) {
            Logger.warn("Could not launch tool, command is not specified")
            // A null result is treated by LocalToolLauncher as not fired unless the caller asked
            // to wait.
            return null
        }

        val command = toolParameters.command
        if (command == null) {
            return null
        }

        val launch = File(toolParameters.installationDirectory.resolve(command).toFile().canonicalPath)
        val setsid = File("/usr/bin/setsid")
        // The executable check is made only on the system file system; on any other file system
        // setsid is taken as usable.
        val canLaunch = !fileSystem.isSystem() || fileSystem.isExecutable(setsid.toOkioPath())
        if (!canLaunch) {
            Logger.warn("$setsid executable is not found")
        }

        // Waiting, a tool that disallows setsid, or a missing setsid each force a direct launch of
        // the resolved file.
        return if (processParameters.wait || !toolParameters.allowsSetsid || !canLaunch) {
            executeProcess(launch, processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
        } else {
            // The tool path becomes setsid's first argument, and the tool's parent directory is
            // passed as an extra argument. For example, /opt/x/bin/tool with args [a] runs setsid
            // /opt/x/bin/tool a.
            executeProcess(
                setsid,
                processParameters.copy(arguments = listOf(launch.toString()) + toolParameters.arguments + processParameters.arguments),
                launch.parentFile
            )
        }
    }

}
