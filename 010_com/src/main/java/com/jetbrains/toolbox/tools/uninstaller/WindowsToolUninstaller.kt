/*
 * Decides whether a tool's installation directory can be removed on Windows, then removes it.
 * canUninstall first reports Running when a listed process runs from inside the directory, then
 * probes by moving the directory onto itself and sorts a failure into already removed, unwritable
 * parent or in use. uninstall runs that check first and goes on only on Success: it backs up the
 * directory, moves it into a fresh temp directory and deletes it there, falling back to deleting
 * it in place.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.UninstallResult.Blocked
import com.jetbrains.toolbox.tools.UninstallResult.DirectoryIsNotWritable
import com.jetbrains.toolbox.tools.UninstallResult.Running
import com.jetbrains.toolbox.tools.UninstallResult.Success
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Checks whether a tool directory is in use by moving it to itself: on Windows the move fails while any process
 * uses the directory.
 */
class WindowsToolUninstaller(
  private val win32Processes: Win32Processes,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils
) : ToolUninstaller {

  /**
   * Keeps only processes whose path lies inside installDir; each entry is destructured as a pair
   * of pid and path.
   */
  private fun listProcessesFrom(installDir: Path) = win32Processes.listProcesses().filter { (_, path) ->
    installDir.contains(path)
  }

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val installDir = toolInstance.channel.installationDirectory

    val processesFromDir = listProcessesFrom(installDir)
    if (processesFromDir.isNotEmpty()) {
      val known = processesFromDir.joinToString { (pid, path) -> "$pid '$path'" }
      Logger.info("Detected running process(es) $known with directory '$installDir'")
      // All matching processes are logged, but only the pid of the first one is returned.
      return Running(processesFromDir.first().first)
    }

    return try {
      // Moving a path onto itself leaves it unchanged when it succeeds, but on Windows it throws
      // while a process holds the directory.
      fileSystem.atomicMove(installDir, installDir)
      Logger.info("Succeeded to move '$installDir' to itself: for Windows, it means that the directory isn't in use by any process")
      Success
    }
    catch (e: Exception) {
      // A missing directory is checked before writability, so a directory that is already gone
      // counts as Success rather than as not writable or blocked.
      when {
        // Usually when the directory has already been removed
        !fileSystem.exists(installDir) -> {
          Logger.info("'$installDir' has already been removed")
          Success
        }
        // The parent directory doesn't allow replacing the installation directory
        !toolInstance.channel.canOverwriteInstallationDirectory(fileSystem) -> {
          Logger.info("Couldn't uninstall '$installDir' because the parent directory '${installDir.parent}' is not writable.")
          DirectoryIsNotWritable
        }
        else -> {
          Logger.info(e, "Failed to move '$installDir' to itself: for Windows, it means that the directory is in use by some process")
          Blocked("another process uses the tool directory '$installDir'")
        }
      }
    }
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    val tryToUninstall = canUninstall(toolInstance)
    if (tryToUninstall != Success) {
      return tryToUninstall
    }
    // The blocking filesystem work runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      // The backup runs outside the try, so if it throws nothing is removed and the exception
      // propagates to the caller.
      fileUtils.backupDirToTempDir(fileSystem, toolInstance.channel.installationDirectory, backupTo)

      try {
        val tempDirectory = fileSystem.createTempDirectory()
        // The directory is relocated into the temp directory first, so the recursive delete runs
        // away from the install path.
        fileSystem.atomicMoveOrCopyToAnotherFs(toolInstance.channel.installationDirectory, tempDirectory)
        fileSystem.deleteRecursively(tempDirectory)
      }
      catch (e: Exception) {
        // If creating the temp directory, moving or deleting throws, the installation directory is
        // deleted in place; an exception here propagates.
        fileSystem.deleteRecursively(toolInstance.channel.installationDirectory)
      }

      // Success is returned whenever no exception escapes the steps above.
      Success
    }
  }
}
