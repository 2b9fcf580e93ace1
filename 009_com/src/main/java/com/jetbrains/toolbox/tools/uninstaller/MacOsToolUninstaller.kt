/*
 * Checks whether a macOS tool installation can be removed, then removes it. canUninstall finds the
 * single .app bundle of the installation directory and resolves its main executable through the
 * plist resolver. It then walks the running applications reported by native interop: a process
 * running that exact executable yields Running, and any other process inside the bundle yields
 * Blocked with its name. uninstall treats a missing directory as already removed and needs both a
 * successful check and a writable directory before removeInstallDir runs on the IO dispatcher.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class MacOsToolUninstaller constructor(
  private val fileSystem: FileSystem,
  private val plistHelper: PlistResolver = PlistHelper,
  private val nativeInterop: NativeInteropMacOs = NativeInteropMacOs.INSTANCE,
) : ToolUninstaller {
  override fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val chosenInstallDir = getMacAppUnderDirectory(toolInstance.channel.installationDirectory)
    val application = plistHelper.resolveExecutablePath(chosenInstallDir)
    // Set from inside the callback, so whichever result was assigned last is the one returned.
    var isOk: UninstallResult = UninstallResult.Success
    nativeInterop.listRunningApplications { name, path, pid ->
      val runningProcessDir = path.toPath()
      if (runningProcessDir == application) {
        Logger.info("Detected running process $pid '$name' with directory '$runningProcessDir'")
        isOk = UninstallResult.Running(Pid(pid.toLong()))
        // The callback answers false only for an exact match of the bundle's main executable, and
        // true for every other process.
        false
      } else {
        if (chosenInstallDir.contains(runningProcessDir)) {
          Logger.info("Detected running process $pid '$name' with directory '$runningProcessDir'")
          isOk = UninstallResult.Blocked(name)
          true
        } else {
          true
        }
      }
    }
    return isOk
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    // This comes before canUninstall, which would throw from getMacAppUnderDirectory when the
    // directory is absent.
    if (!fileSystem.exists(toolInstance.channel.installationDirectory)) {
      return UninstallResult.Success
    }

    val check = canUninstall(toolInstance)
    if (check != UninstallResult.Success) {
      return check
    }

    if (!fileSystem.isWritable(toolInstance.channel.installationDirectory)) {
      return UninstallResult.DirectoryIsNotWritable
    }

    return withContext(Dispatchers.IO) {
      fileSystem.removeInstallDir(toolInstance.channel.installationDirectory, backupTo)
    }
  }

  /**
   * Returns directory itself when its name ends in .app. Otherwise it must contain exactly one
   * .app subdirectory, and zero matches, several matches or an unlistable directory each throw
   * IllegalStateException through error.
   */
  private fun getMacAppUnderDirectory(directory: Path): Path {
    return if (directory.name.endsWith(".app")) {
      directory
    }
    else {
      val directories = fileSystem.listOrNull(directory)
      if (directories != null) {
        val files = directories.filter { it.name.endsWith(".app") && fileSystem.metadata(it).isDirectory }
        if (files.isEmpty()) {
          error("No *.app folders under '$directory'")
        }
        else if (files.size > 1) {
          error("Too may *.app folders under '$directory': ${files.joinToString { it.name }}")
        }
        else files.single()
      }
      else {
        error("Directory '$directory' is not found")
      }
    }
  }
}
