/*
 * Starts a tool process on Windows. An explicit command is resolved against the installation
 * directory; otherwise the single .exe directly inside that directory is used. In both cases the
 * tool's arguments come before the caller's, and the result is handed to executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class WindowsProcessLauncher(private val fileSystem: FileSystem, override val processes: ProcessRunner) : ProcessLauncher {
  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    // File.canonicalPath below queries the file system, and this assertion names it as the reason
    // a non-main thread is required.
    assertNotMainThread("java.io.File.canonicalPath")

    val launchCommand = toolParameters.command
    if (launchCommand != null) {
      // Canonicalizing removes . and .. segments, for example directory C:\T with command
      // ..\bin\t.exe becomes C:\bin\t.exe.
      val absoluteCmd = File(toolParameters.installationDirectory.resolve(launchCommand).toFile().canonicalPath)
      // Tool arguments go first: tool [-a] plus caller [x] gives [-a, x].
      return executeProcess(
        absoluteCmd, processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
    }

    val applicationHome = toolParameters.installationDirectory
    if (!fileSystem.exists(applicationHome)) {
      errorResult("Application directory not found: $applicationHome")
    }

    // Only direct children are listed, and the suffix match is case-sensitive.
    val executableFiles = fileSystem.list(applicationHome).filter { it.toFile().name.endsWith(".exe") }
    // Any count other than exactly one, zero included, is reported through errorResult.
    if (executableFiles.size != 1) {
      val errorMessage = "Too many .exe files: ${executableFiles.joinToString(", ")}"
      Logger.debug(errorMessage)
      errorResult(errorMessage)
    }
    val firstExe = executableFiles.first()
    Logger.debug("Found executable: $firstExe")
    return executeProcess(
      firstExe.toFile(), processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
  }
}
