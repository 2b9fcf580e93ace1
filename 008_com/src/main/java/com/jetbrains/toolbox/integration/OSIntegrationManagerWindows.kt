/*
 * Windows integration for the application: installing the running build into the data directory's
 * bin folder, registering the Start menu shortcut, autorun entry and "jetbrains" protocol handler,
 * editing the user PATH, and opening files, URLs and proxy settings. Installing copies the
 * application into a timestamped bin.new sibling, then swaps it with the current bin through a
 * bin.old sibling. Each rename is retried, and a failed swap is rolled back. After a successful
 * swap, the version and size are recorded under the registry Uninstall key.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.getTotalSize
import com.jetbrains.toolbox.common.io.moveFile
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry

import java.io.File

import kotlin.io.deleteRecursively

import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(
    fileSystem: FileSystem, commandLine: CommandLine, logFile: File
) : OSIntegrationManagerImpl(fileSystem, commandLine, logFile) {

  override fun install(installTarget: String) {
    // Any Throwable from the install step is logged and becomes false.
    val isUpdated = try {
      installToBinDirectoryWindowsImpl(getBinDir())
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install application: " + t.message)
      false
    }

    // The product is run with the outcome flag before any failure is reported.
    runProduct(getBinDir(), isUpdated)

    if (!isUpdated) {
      errorResult("Failed to install")
    }
  }

  private fun getBinDir(): File {
    return StandardPaths.toolboxDataLocation.resolve("bin").toFile()
  }

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler("jetbrains")

    // stored preference registry keys cleanup
    with(Win32Integration) {
      deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile")
      deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy")
    }
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // Snapshot builds and debug runs skip all integration, while ensureAutorun itself checks only
    // for snapshot builds.
    if (Build.isSNAPSHOT || commandLine.isDebug) return

    with(Win32Integration) {
      ensureStartMenuShortcut()
      registerProtocolHandler("jetbrains", OS.getApplicationExecutable())
    }

    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    with(Win32Integration) {
      if (enabled) {
        ensureAutoRunEntry()
      } else {
        removeAutoRunEntry()
      }
    }
  }

  override fun openFile(filename: String) {
    // The canonical path resolves relative parts and ".." before Explorer is asked to select the
    // file.
    Win32Integration.openExplorerAndSelect(File(filename).canonicalPath)
  }

  override fun openUrl(url: String) {
    // quotes would end the quoted argument and let the rest reach cmd
    val quotedUrl = url.replace("\"", "%22")
    // The empty quoted argument is taken by start as the window title, so the quoted URL is
    // treated as the target.
    val success = OSIntegrationManagerImpl.tryRunSystemExecutable("cmd", "/c", "start \"\" \"$quotedUrl\"")
    if (success) return

    Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
    // If cmd fails, the superclass's browser lookup is tried.
    super.openUrl(url)
  }

  override val fileManagerName: String
    get() = "Explorer"

  override fun openSystemProxySettings() {
    val exe = StandardPaths.findExecutable("control") ?: run {
      Logger.warn("Can not find Control Panel executable")
      return
    }

    // Control Panel is launched as the user, without waiting for it.
    Processes.forkProcessNoWait(exe, listOf("inetcpl.cpl,,4"), null, runAsMode = RunAsMode.RunAsUser)
  }

  private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
    val binDir = bin.absolutePath
    Logger.info("Update: installing application from ${StandardPaths.applicationDir} to $binDir")

    // The suffix is the current epoch seconds, for example bin.new123. The two calls may read
    // different seconds.
    val binNew = File(binDir + ".new" + Clock.System.now().epochSeconds)
    val binOld = File(binDir + ".old" + Clock.System.now().epochSeconds)

    // Leftover bin.new or bin.old directories from earlier runs are removed first. Failure here is
    // only logged.
    runCatching {
      bin.parentFile.listFiles { _, name ->
        name.startsWith("bin.new") || name.startsWith("bin.old")
      }.orEmpty().forEach {
        it.deleteRecursively()
      }
    }.onFailure { t ->
      Logger.warn(t)
    }

    val errorMessagePrefix = "Terminating update"

    try {
      // The copy is made before bin is touched, so a failed copy leaves the installed bin as it
      // was.
      StandardPaths.applicationDir.toFile().copyRecursively(binNew, false)
    } catch (t: Throwable) {
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    if (bin.exists()) {
      var success = false
      // There are up to five attempts, one second apart. The swap is abandoned only if all of them
      // fail.
      for (i in 1..5) {
        try {
          bin.moveFile(binOld, false)
          success = true
          break
        } catch (t: Throwable) {
          Logger.warn("Failed to move bin -> bin.old (attempt #$i): ${t.message}")
          Thread.sleep(1000)
        }
      }

      if (!success) {
        errorResult("Update: unable to rename ${bin.absolutePath} to ${binOld.absolutePath}, terminating update")
      }
    }

    var success = false
    for (i in 1..5) {
      try {
        binNew.moveFile(bin, false)
        success = true
        break
      } catch (t: Throwable) {
        Logger.warn("Failed to move bin.new -> bin (attempt #$i): ${t.message}")
        Thread.sleep(1000)
      }
    }

    // This is the rollback: bin.old is moved back with the same retries, and the error is reported
    // whatever the outcome.
    if (!success) {
      for (i in 1..5) {
        try {
          binOld.moveFile(bin, false)
          break
        } catch (t: Throwable) {
          Logger.warn("Failed to move bin.old -> bin (attempt #$i): ${t.message}")
          Thread.sleep(1000)
        }
      }

      errorResult("Update: unable to rename ${binNew.absolutePath} to ${bin.absolutePath}, terminating update")
    }

    // The registry writes are best-effort. A failure is logged and does not fail the install.
    try {
      Win32Integration.writeRegValue(
          Win32Registry.Hive.HKCU,
          "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
          "DisplayVersion", Build.buildNumber,
      )

      // Size is in KiB, for example 5,000,000 bytes gives 4882. Totals under 1024 bytes give 0 and
      // are not written.
      val size = bin.getTotalSize() / 1024
      if (size > 0) {
        Win32Integration.writeRegValue(
            Win32Registry.Hive.HKCU,
            "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox",
            "EstimatedSize",
            size.toString(),
        )
      }
    } catch (t: Throwable) {
      Logger.info(t)
    }

    // The old copy is deleted only after the new bin is in place.
    binOld.deleteRecursively()

    Logger.info("Update: successfully updated $bin, restarting from it")
    return true
  }

  companion object {
    /** Returns the new PATH value, or null if [newEntry] is already present. */
    internal fun appendToPath(oldPath: String, newEntry: String): String? {
      // The duplicate check ignores case. For example, "C:\a;;C:\b" plus "C:\c" gives
      // "C:\a;C:\b;C:\c;": empty segments are dropped, and every entry, including the last, gets a
      // trailing separator.
      val pathElements = oldPath.split(StandardPaths.pathSeparator)
      val alreadyAdded = pathElements.any { it.equals(newEntry, ignoreCase = true) }
      if (alreadyAdded) {
        return null
      }

      val newPathItems = (pathElements + newEntry)
          .filter { it.isNotEmpty() }
          .joinToString(separator = "", transform = { it + StandardPaths.pathSeparator })

      return newPathItems
    }
  }

  override fun addLocationToPath(location: Path): Boolean {
    val locationToAdd = location.toString()
    // A missing Path value is treated as empty, so the result is just the new entry followed by a
    // separator.
    val userPath = Win32Integration.readRegValue(
        Win32Registry.Hive.HKCU,
        "Environment",
        "Path",
    ) ?: ""
    val newUserPath = appendToPath(userPath, locationToAdd)
    // True is returned both when the entry is already present and after it is written.
    if (newUserPath == null) {
      Logger.debug("The `${location}` location is already in the user PATH (`${userPath}`)")
      return true
    }
    Win32Integration.writeRegValue(
        Win32Registry.Hive.HKCU,
        "Environment",
        "Path",
        newUserPath,
    )
    // The logged PATH is the value before the change.
    Logger.debug("The `${location}` location is added to the user PATH (`${userPath}`)")
    return true
  }
}
