/*
 * Removes an installation directory, optionally keeping it as a backup. It first tries to
 * atomically move the directory to backupTo or, when that is null, to a randomly named folder in
 * the system temporary directory, which is deleted afterwards. If the move throws IOException, it
 * copies to the backup when one is wanted and then deletes in place. Failures become Blocked
 * carrying the exception class and message.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.tools.UninstallResult
import java.io.IOException
import kotlin.random.Random
import kotlin.random.nextULong
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

fun FileSystem.removeInstallDir(installDir: Path, backupTo: Path?): UninstallResult {
  // For example, installDir 'IDEA' with no backup is moved to <tmp>/IDEA-<random ULong>.
  val targetPath = backupTo ?: FileSystem.SYSTEM_TEMPORARY_DIRECTORY / (installDir.name + "-" + Random.nextULong().toString())
  val shouldDelete = backupTo == null
  val message = if (shouldDelete ) {
    "Can't remove directory '$installDir'"
  } else {
    "Can't backup '$installDir' to '$backupTo'"
  }
  val resolvedUninstallResult = try {
    targetPath.parent?.let { createDirectories(it) }
    // Clears any earlier content at the target so that the move can land there.
    deleteRecursively(targetPath)
    atomicMove(installDir, targetPath)
    UninstallResult.Success
  } catch (ioe : IOException) {
    Logger.info(ioe, "Cannot move '$installDir' to '$targetPath', trying to delete it in-place now...")
    try {
      if (!shouldDelete) {
        copyRecursively(installDir, targetPath)

      }
      deleteRecursively(installDir)
      UninstallResult.Success
    } catch (ioe : IOException) {
      Logger.error("$message: ${ioe.message}")
      UninstallResult.Blocked("${ioe::class.simpleName}: ${ioe.message} (deleting '$installDir' in-place failed)")
    }
  } catch (t: Exception) {
    Logger.error(t, message)
    UninstallResult.Blocked("${t::class.simpleName}: ${t.message} (deleting '$installDir' failed)")
  }

  if (shouldDelete) {
    try {
      deleteRecursively(targetPath)
    } catch (ioe : IOException) {
      Logger.warn("Can't remove '$targetPath': ${ioe.message}")
    } catch (t: Exception) {
      Logger.error(t, "Can't remove '$targetPath'")
    }
  }

  return resolvedUninstallResult
}
