/*
 * Asks the lock inspector which processes block a tool directory. It returns null when there are
 * none, or otherwise a Running result that lists each process.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.UninstallResult.Running
import kotlin.io.path.name
import okio.Path
import org.tinylog.kotlin.Logger

suspend fun PathLockInspector.getRunningProcessesOrNull(toolDirectory: Path): Running? {
  val processes = findBlockingProcesses(toolDirectory.toNioPath())
  if (processes.isEmpty()) {
    return null
  }
  Logger.debug(
    "Detected running processes within directory '$toolDirectory':\n  " +
    processes.joinToString("\n  ") { (pid, path) -> "PID: ${pid.value} '$path'" }
  )
  return Running(
    processes.map {
      // The executable name and path are both null when the inspector has no path for a process.
      // The last flag records whether the process runs from inside the directory.
      Running.Process(
        it.pid,
        it.executablePath?.name,
        it.executablePath?.toString(),
        it.isRunningIn(toolDirectory.toNioPath())
      )
    }
  )
}
