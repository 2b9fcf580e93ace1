/*
 * Starts a Windows tool in one of two ways: from its explicit command, resolved to a canonical
 * path under the installation directory, or from the single .exe found directly in that directory.
 * In both cases tool arguments come before process arguments.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import org.tinylog.kotlin.Logger

class WindowsProcessLauncher(
  private val fileSystem: FileSystem,
  override val processes: ProcessRunner,
) : ProcessLauncher() {

  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    assertNotMainThread("java.io.File.canonicalPath")
    // an explicit command is resolved against the installation directory
    toolParameters.command?.let {
      // This branch returns before the directory existence check below.
      val exeFile = toolParameters.installationDirectory.resolve(it).toFile().canonicalPath
      return executeProcess(
        File(exeFile),
        processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
      )
    }

    val installationFolder = toolParameters.installationDirectory
    if (!fileSystem.exists(installationFolder)) {
      errorResult("Application directory not found: $installationFolder")
    }
    // okio's list is not recursive, and the suffix match is case-sensitive, so only top-level
    // files ending in lowercase .exe count.
    val filesInInstall = fileSystem.list(installationFolder).filter {
      it.toFile().name.endsWith(".exe")
    }

    // Zero matches also land here, so an empty directory is reported with the same message as
    // several executables.
    if (filesInInstall.size != 1) {
      val error = "Too many .exe files: ${filesInInstall.joinToString(", ")}"
      Logger.debug(error)
      errorResult(error)
    }

    Logger.debug("Found executable: ${filesInInstall.first()}")
    return executeProcess(
      filesInInstall.first().toFile(),
      processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
    )
  }

}
