package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

public class WindowsToolUninstaller(
  private val toolRunningStatusChecker: WindowsToolRunningStatusChecker,
  internal val fileSystem: FileSystem,
  internal val fileUtils: FileUtils,
) : ToolUninstaller {

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val installDir = toolInstance.channel.installationDirectory

    val runningProcesses = toolRunningStatusChecker
      .getRunningProcesses(toolInstance)

    if (runningProcesses.isNotEmpty()) {
      // Every detected process is logged, but only the first pid is reported.
      Logger.info("Detected running process(es) ${runningProcesses.joinToString { (pid, path) -> "$pid '$path'" }} with directory '$installDir'");

      return UninstallResult.Running(runningProcesses.first().first)
    }

    // For Windows when a process is running, some of the files in the installation directory are either locked or opened.
    // Let's check this in the simplest possible way: we try to move the directory to itself.
    // If directory is not in use, this call will be a successful no-op!
    // If some executable is running, even if it's not locked or opened, it will prevent moving the directory.
    return try {
      fileSystem.atomicMove(installDir, installDir)

      Logger.info("Succeeded to move '$installDir' to itself: for Windows, it means that the directory isn't in use by any process")

      UninstallResult.Success
    } catch (e: Exception) {
      // If the directory vanished meanwhile, the goal is already reached, so this is Success.
      if (!fileSystem.exists(installDir)) {
        Logger.info("'$installDir' has already been removed")

        UninstallResult.Success
      } else if (!canOverwriteInstallationDirectory(toolInstance.channel, fileSystem)) {
        Logger.info("Couldn't uninstall '$installDir' because the parent directory '${installDir.parent}' is not writable.")

        UninstallResult.DirectoryIsNotWritable
      } else {
        // Every other failure is taken to mean the directory is held by some process.
        Logger.info(e, "Failed to move '$installDir' to itself: for Windows, it means that the directory is in use by some process")

        UninstallResult.Blocked("another process uses the tool directory '$installDir'")
      }
    }
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    // On this platform canUninstall also runs the move test, so deletion starts only when no
    // process holds the directory.
    val uninstallResult = canUninstall(toolInstance)
    if (uninstallResult != UninstallResult.Success) {
      return uninstallResult
    }

    return withContext(Dispatchers.IO) {
      removeInstallDir(fileSystem, toolInstance.channel.installationDirectory, backupTo, fileUtils)
    }
  }

}
