/*
 * Removes a Linux tool's installation directory, optionally backing it up to a given path.
 * uninstall first calls canUninstall. That method rejects an installation directory that cannot be
 * overwritten, and only then asks the running-status checker for a live process. Only a Success
 * result lets removeInstallDir run, so a running tool's files are never deleted.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

public class LinuxToolUninstaller(
  internal val fileSystem: FileSystem,
  internal val fileUtils: FileUtils,
  private val toolRunningStatusChecker: LinuxToolRunningStatusChecker,
) : ToolUninstaller {

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    val uninstallResult = canUninstall(toolInstance)
    // Any DirectoryIsNotWritable or Running result is passed straight back and nothing is removed.
    if (uninstallResult != UninstallResult.Success) {
      return uninstallResult
    }

    val installDir = toolInstance.channel.installationDirectory

    // Deleting or backing up the directory is blocking file work, so it is moved onto
    // Dispatchers.IO.
    return withContext(Dispatchers.IO) {
      removeInstallDir(fileSystem, installDir, backupTo, fileUtils)
    }
  }

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    // This runs before the process lookup, so an unwritable location reports
    // DirectoryIsNotWritable even when the tool is also running.
    if (!canOverwriteInstallationDirectory(toolInstance.channel, fileSystem)) {
      return UninstallResult.DirectoryIsNotWritable
    }

    val installDir = toolInstance.channel.installationDirectory
    val runningPid = toolRunningStatusChecker.getRunningProcessPid(toolInstance)

    // A non-null pid becomes Running with that pid; a null pid falls through to Success.
    return runningPid?.let {
      Logger.info("Detected running process $runningPid with directory '$installDir'")
      UninstallResult.Running(Pid(runningPid))
    } ?: UninstallResult.Success
  }

}
