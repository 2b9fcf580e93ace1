package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.FilePermissions
import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Implementation of [ToolUninstaller] for Windows, where we can check whether the tool folder is used by other processes
 *
 * @param pathLockInspector used to detect other processes that are using the tool folder
 * @param filePermissions used to interact with filesystem permissions
 * @param fileSystem used to move and remove folders
 * @param fileUtils used to delete a folder in the background
 */
@VisibleForTesting
class WindowsToolUninstaller(
  private val pathLockInspector: PathLockInspector,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils,
  private val filePermissions: FilePermissions = SystemFilePermissions
) : ToolUninstaller {

  override suspend fun canUninstall(
    toolInstance: ToolInstance,
  ): UninstallResult {
    val installationPath = toolInstance.channel.installationDirectory

    // First, if we can detect the running processes, it's the most explanatory answer
    pathLockInspector.getRunningProcessesOrNull(installationPath)?.let { return it }

    // Otherwise, try to move the directory to itself
    return try {
      // Source and target are the same path, so nothing moves on success. The log treats a failure
      // here as a sign that some process holds the directory.
      fileSystem.atomicMove(installationPath, installationPath)
      Logger.info("Succeeded to move '$installationPath' to itself: for Windows, it means that the directory isn't in use by any process")
      UninstallResult.Success
    }
    catch (e: Exception) {
      // A failure because the directory is already gone still counts as uninstallable.
      if (!fileSystem.exists(installationPath)) {
        Logger.info("'$installationPath' has already been removed")
        return UninstallResult.Success
      }
      // Checked before the in-use conclusion, so a write-permission problem is reported as
      // DirectoryIsNotWritable rather than Blocked.
      if (!toolInstance.channel.canOverwriteInstallationDirectory(filePermissions)) {
        Logger.info("Couldn't uninstall '$installationPath' because the parent directory '${installationPath.parent}' is not writable.")
        return UninstallResult.DirectoryIsNotWritable
      }
      Logger.info(e, "Failed to move '$installationPath' to itself: for Windows, it means that the directory is in use by some process")
      UninstallResult.Blocked("another process uses the tool directory '${installationPath}'")
    }
  }

  override suspend fun uninstall(
    toolInstance: ToolInstance,
    backupTo: Path?,
  ): UninstallResult {
    val uninstallAvailability = canUninstall(toolInstance)
    // Any non-Success check is returned as-is, and nothing is moved or deleted.
    if (uninstallAvailability != UninstallResult.Success) return uninstallAvailability

    // Moving, copying and deleting are blocking calls, so they run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      fileSystem.removeInstallDir(toolInstance.channel.installationDirectory, backupTo, fileUtils)
    }
  }
}
