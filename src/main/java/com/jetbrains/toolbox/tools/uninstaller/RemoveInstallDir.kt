package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.tools.UninstallResult
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import java.io.IOException

/**
 * Atomically move [installDir] to [backupTo], or to a temporary path if [backupTo] is null:
 * - If this move succeeds and [backupTo] is null, asynchronously delete the temporary directory.
 * - If this move fails, delete [installDir] in-place (copying it to [backupTo] first if given).
 *
 * @param installDir the directory to be deleted
 * @param backupTo if non-null, this is where we store the contents of [installDir] before deleting it.
 */
fun FileSystem.removeInstallDir(installDir: Path, backupTo: Path? = null, fileUtils: FileUtils): UninstallResult {
  // A temporary backup path is only a move target; it is deleted in the background once the move
  // is done.
  val backupPath = backupTo ?: fileUtils.getTempDirectory(installDir.name).toOkioPath()

  val uninstallFailureMessage = if (backupTo == null) {
    "Can't remove directory '$installDir'"
  }
  else {
    "Can't backup '$installDir' to '$backupTo'"
  }
  val result = try {
    // Create the parent and clear any old backup first, so atomicMove gets an empty target. An
    // IOException here also goes to the in-place fallback.
    backupPath.parent?.let { createDirectories(it) }
    deleteRecursively(backupPath)

    atomicMove(installDir, backupPath)
    UninstallResult.Success
  }
  catch (e: IOException) {
    Logger.info(e, "Cannot move '$installDir' to '$backupPath', trying to delete it in-place now...")
    try {
      if (backupTo != null) {
        // Copy only for a caller-given backup. A temporary path would be deleted anyway.
        copyRecursively(installDir, backupPath)
      }
      deleteRecursively(installDir)
      UninstallResult.Success
    }
    catch (e: IOException) {
      Logger.error("$uninstallFailureMessage: ${e.message}")
      UninstallResult.Blocked("${e::class.simpleName}: ${e.message} (deleting '$installDir' in-place failed)")
    }
  }
  catch (e: Exception) {
    // Any non-IO failure skips the in-place fallback and reports Blocked.
    Logger.error(e, uninstallFailureMessage)
    UninstallResult.Blocked("${e::class.simpleName}: ${e.message} (deleting '$installDir' failed)")
  }

  // If backupTo is null, don't keep the old version of the tool as backup and delete it in background.
  if (backupTo == null) fileUtils.asyncDelete(backupPath.toNioPath())

  // The background delete above runs whether the result is Success or Blocked.
  return result
}
