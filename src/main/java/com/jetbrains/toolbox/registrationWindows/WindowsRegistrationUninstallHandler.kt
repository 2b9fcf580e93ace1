/*
 * Picks how to uninstall a tool that is registered in the Windows uninstall list, based on its
 * channel's registration extension. Entries managed by Toolbox are removed by deleting their
 * uninstall key under HKCU. Otherwise the uninstall command is taken from the scanned installed
 * app, falling back to the extension's own string, and it runs only if its executable exists. When
 * no runnable uninstaller is found, the result tells a leftover installation directory apart from
 * an unsupported case. Errors from the uninstaller process are logged and returned as a failure
 * result rather than thrown.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class WindowsRegistrationUninstallHandler(
  private val win32Registry: Win32Registry,
  private val processRunner: ProcessRunner,
  private val installedAppScanner: WindowsInstalledAppScanner,
  private val fileSystem: FileSystem,
) : ToolUninstallHandler {

  override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
    // Channels with no Windows registration extension are not handled here.
    val extension = toolInstance.channel.windowsRegistrationExtension ?: return UninstallResult.NotSupported

    if (extension.managedByToolbox) {
      val keyPath = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\${extension.uninstallId}"
      win32Registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, keyPath)
      return UninstallResult.Success
    }

    val installationDirectory = toolInstance.channel.installationDirectory
    val installedApp = installedAppScanner.findApp(installationDirectory)
    // The scanned app's uninstall string wins over the one stored in the extension.
    val uninstallString = installedApp?.uninstallString ?: extension.uninstallString
    Logger.debug("UninstallString=`$uninstallString`")

    if (uninstallString != null) {
      // A quoted uninstall string holds the executable followed by its arguments
      val commandLineParts = if (uninstallString.startsWith('"')) {
        Win32Integration.convertStringToArgList(uninstallString)
      } else {
        // An unquoted string is treated as the whole executable path, so its spaces are never
        // split into arguments.
        listOf(uninstallString)
      }

      val executable = commandLineParts.first().toPath()
      val arguments = commandLineParts.drop(1)
      val fileExists = fileSystem.exists(executable)
      Logger.debug("executable=`$executable`, arguments=$arguments, fileExists=$fileExists")

      if (fileExists) {
        return runUninstaller(executable, arguments, installationDirectory)
      }
    }

    // Reached when there is no uninstall string or its executable is missing.
    if (fileSystem.exists(installationDirectory)) {
      return UninstallResult.UninstallerUnavailable
    }

    return UninstallResult.NotSupported
  }

  private fun runUninstaller(
    uninstallerExecutable: Path,
    uninstallerArguments: List<String>,
    installationDirectory: Path,
  ) = try {
    // Blocks until the process finishes, and any Throwable is turned into a failure result below.
    processRunner.executeProcessAndWait(uninstallerExecutable.toFile(), uninstallerArguments)
    UninstallResult.UninstallerStarted
  } catch (t: Throwable) {
    Logger.error(t, "Failed to uninstall '$installationDirectory'")
    // When the message is null, the exception's class name is reported instead.
    t.message?.let { UninstallResult.UninstallerProcessFailure(it) } ?: UninstallResult.UninstallerProcessFailure("${t::class.simpleName} with an unknown reason")
  }
}
