/*
 * Removes command-line tools that are matched against their descriptors: by toolId to decide
 * support, and by data root to check and uninstall. On Windows, canUninstall asks the lock
 * inspector which processes hold the shim open and reports them as Running. uninstall deletes the
 * shim and then the whole data root, retrying each step, and turns an IOException into a result
 * value.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.os.process.lock.PathLockInspector
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.UninstallResult.Blocked
import com.jetbrains.toolbox.tools.UninstallResult.DirectoryIsNotWritable
import com.jetbrains.toolbox.tools.UninstallResult.Running
import com.jetbrains.toolbox.tools.UninstallResult.Success
import com.jetbrains.toolbox.tools.UninstallResult.UnknownFailure
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.io.IOException
import java.nio.file.AccessDeniedException
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class CommandLineToolUninstaller(
    private val fileSystem: FileSystem,
    private val descriptors: List<CommandLineToolDescriptor>,
    private val os: Os,
    private val pathLockInspector: PathLockInspector,
) : ExternalUninstaller {

  override fun supports(installedTool: InstalledTool): Boolean {
    return descriptors.any { it.toolId == installedTool.toolId }
  }

  override suspend fun canUninstall(installationDirectory: Path): UninstallResult {
    // Non-Windows systems skip the lock check and always report Success here.
    if (os != Os.Windows) return Success
    // Only processes that hold the shim open can block the removal.
    val descriptor =
        descriptors.find { it.dataRoot.normalized() == installationDirectory.normalized() }
            ?: return Success
    // A missing shim cannot be held open, so there is nothing to report.
    if (!fileSystem.exists(descriptor.shim)) return Success

    val blockingProcesses = pathLockInspector.findBlockingProcesses(descriptor.shim.toNioPath())
    if (blockingProcesses.isEmpty()) return Success

    // Each blocking process is reported with fromToolDirectory set to false, and its name is the
    // file name of its executable path, or null when that path is unknown.
    return Running(
        blockingProcesses.map { process ->
          Running.Process(
              pid = process.pid,
              name = process.executablePath?.name,
              executablePath = process.executablePath?.toString(),
              fromToolDirectory = false,
          )
        }
    )
  }

  override suspend fun uninstall(installationDirectory: Path): UninstallResult {
    // Paths are compared after normalization, so a/./b matches a/b; an unmatched directory fails
    // before anything is deleted.
    val descriptor =
        descriptors.find { it.dataRoot.normalized() == installationDirectory.normalized() }
            ?: return UnknownFailure("$installationDirectory is not the data root of a command-line tool")
    return try {
      // mustExist = false treats an already missing path as deleted, so repeating an uninstall
      // after a partial one can still reach Success.
      retryWhileLocked { fileSystem.delete(descriptor.shim, mustExist = false) }
      retryWhileLocked { fileSystem.deleteRecursively(descriptor.dataRoot, mustExist = false) }
      Success
    } catch (e: IOException) {
      // If the coroutine was cancelled during the retry delays, this rethrows the cancellation
      // instead of returning a failure result.
      currentCoroutineContext().ensureActive()
      Logger.warn(e, "Failed to remove ${descriptor.toolId} from ${descriptor.dataRoot}")
      // The Windows branch is checked first, so on Windows even a permission error is reported as
      // Blocked.
      when {
        os == Os.Windows ->
            Blocked("another process uses the files of ${descriptor.name}")

        isPermissionProblem(e) -> DirectoryIsNotWritable

        else -> UnknownFailure(e.message ?: e.toString())
      }
    }
  }

  /**
   * Runs [action], retrying it after a delay when it throws an [IOException]; on Windows it is
   * attempted up to 10 times, elsewhere only once.
   */
  private suspend fun retryWhileLocked(action: () -> Unit) {
    // On Windows, repeat runs 9 guarded attempts before the final unguarded one, so the waits add
    // up to 9 × 500 ms = 4.5 s at most; elsewhere repeat(0) runs nothing.
    val retries = if (os == Os.Windows) 10 else 1
    repeat(retries - 1) { index ->
      try {
        action()
        // Because repeat is inline, this returns from retryWhileLocked itself and skips the final
        // call.
        return
      } catch (e: IOException) {
        Logger.info(
            "Attempt ${index + 1} failed, the next attempt follows in $LOCKED_FILE_RETRY_DELAY: ${e.message}"
        )
        delay(LOCKED_FILE_RETRY_DELAY)
      }
    }
    // If it fails the last time, just let it fail!
    action()
  }

  private fun isPermissionProblem(e: IOException): Boolean {
    // The typed check comes first, then a message match; a null message counts as no permission
    // problem.
    if (e is AccessDeniedException) return true
    val message = e.message ?: return false
    return message.contains("Permission denied", ignoreCase = true) ||
        message.contains("Access is denied", ignoreCase = true)
  }

  private companion object {
    private val LOCKED_FILE_RETRY_DELAY = 500.milliseconds
  }
}
