/*
 * Turns the processes a PathLockInspector reports for a tool directory into an
 * UninstallResult.Running, or returns null when nothing is found, so callers can treat null as
 * "free to proceed".
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.UninstallResult
import okio.Path
import org.tinylog.kotlin.Logger

suspend fun PathLockInspector.getRunningProcessesOrNull(toolDirectory: Path): UninstallResult.Running? {
    val processes = findBlockingProcesses(toolDirectory)
    // An empty list yields null, which lets callers fall back to their own success result with the
    // elvis operator.
    if (processes.isEmpty()) return null

    Logger.debug(
        "Detected running processes within directory '$toolDirectory':\n  " +
                processes.joinToString(separator = "\n  ") { (pid, path) -> "PID: ${pid.value} '$path'" }
    )

    return UninstallResult.Running(
        processes = processes.map { process ->
            val executable = process.executablePath
            // Name and path stay null when the executable path is unknown; isInToolDir records
            // whether each process runs from inside toolDirectory itself.
            UninstallResult.Running.Process(
                id = process.pid,
                name = executable?.name,
                path = executable?.toString(),
                isInToolDir = process.isRunningIn(toolDirectory)
            )
        }
    )
}
