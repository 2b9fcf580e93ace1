/*
 * Checks whether a Linux tool installation can be removed, then removes it. canUninstall first
 * requires the channel's installation directory to be overwritable. It then scans /proc for a
 * process whose resolved executable lies under that directory and reports it as Running with its
 * pid. uninstall repeats that check and, only on Success, passes the directory to removeInstallDir
 * on the IO dispatcher.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class LinuxToolUninstaller constructor(private val fileSystem: FileSystem) : ToolUninstaller {
  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    // Any non-Success result, such as DirectoryIsNotWritable or Running, is returned unchanged and
    // nothing on disk is touched.
    val check = canUninstall(toolInstance)
    if (check != UninstallResult.Success) {
      return check
    }

    val currentInstallDir = toolInstance.channel.installationDirectory
    return withContext(Dispatchers.IO) {
      fileSystem.removeInstallDir(currentInstallDir, backupTo)
    }
  }

  override fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
      return UninstallResult.DirectoryIsNotWritable
    }

    val chosenInstallDir = toolInstance.channel.installationDirectory

    val pid = isRunning(chosenInstallDir)
    if (pid != null) {
      Logger.info("Detected running process $pid with directory '$chosenInstallDir'")
      return UninstallResult.Running(Pid(pid))
    }

    return UninstallResult.Success
  }

  /**
   * Returns the pid of a process under /proc whose executable is located in [dir], or null if there is none.
   */
  private fun isRunning(dir: Path): Long? {
    // If /proc cannot be listed, no process is reported and uninstalling is allowed.
    val files = fileSystem.listOrNull("/proc".toPath()) ?: return null
    return files.firstNotNullOfOrNull { path ->
      val pid = path.name.toLongOrNull() ?: return@firstNotNullOfOrNull null

      try {
        // /proc/<pid>/exe links to the process executable, and canonicalizing resolves it to a
        // real path that can be compared with dir.
        val canonicalize = fileSystem.canonicalize(path / "exe")
        if (dir.contains(canonicalize)) {
          pid
        }
        else {
          null
        }
      }
      catch (_: FileNotFoundException) {
        // Looks like it's already dead
        null
      }
      catch (_: AccessDeniedException) {
        // Processes whose exe link cannot be read are skipped rather than treated as running.
        null
      }
      catch (t: Exception) {
        Logger.warn(t)
        null
      }
    }
  }
}
