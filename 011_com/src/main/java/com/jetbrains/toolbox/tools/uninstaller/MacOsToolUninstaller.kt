/*
 * Removes a macOS tool's installation directory, optionally backing it up to a given path.
 * uninstall returns Success at once if the directory is already gone. Otherwise it asks
 * canUninstall about running processes, then checks that the directory itself is writable, and
 * only then runs removeInstallDir on Dispatchers.IO. canUninstall does not check writability, so
 * on its own it can report Success for a directory that uninstall would refuse.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

public class MacOsToolUninstaller(
  internal val fileSystem: FileSystem,
  internal val internalToolsDirectory: Path,
  internal val fileUtils: FileUtils,
  private val toolRunningStatusChecker: MacOsToolRunningStatusChecker,
) : ToolUninstaller {

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val runningProcess = toolRunningStatusChecker.getRunningProcess(toolInstance)
    // No process found means nothing holds the tool, so removal may proceed.
    return if (runningProcess == null) {
      UninstallResult.Success
    } else if (runningProcess.isMainExecutable) {
      UninstallResult.Running(Pid(runningProcess.pid))
    } else {
      UninstallResult.Blocked(runningProcess.name)
    }
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    // A missing directory counts as already uninstalled, so the process and writability checks are
    // skipped.
    if (!fileSystem.exists(toolInstance.channel.installationDirectory)){
      return UninstallResult.Success
    }

    val uninstallResult = canUninstall(toolInstance)
    if (uninstallResult != UninstallResult.Success) {
      return uninstallResult
    }

    if (!fileSystem.isWritable(toolInstance.channel.installationDirectory)) {
      return UninstallResult.DirectoryIsNotWritable
    }

    return withContext(Dispatchers.IO) {
      removeInstallDir(fileSystem, toolInstance.channel.installationDirectory, backupTo, fileUtils)
    }
  }

}
