/*
 * Windows implementation of the OS integration manager, which installs the application by copying
 * it into a `bin` directory beside the data location and sets up its shortcuts, autorun entry,
 * protocol handler, PATH and URL opening through `Win32Integration` and the registry. Installing
 * works on sibling directories: the new copy is built in `bin.new<seconds>`, the current `bin` is
 * renamed to `bin.old<seconds>`, the new copy is renamed into place, and only then is the old copy
 * deleted. `rename` wraps each move with retries and pauses, and `moveFile` falls back to moving
 * children one by one when an atomic move throws.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.moveRecursively
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * The injected file system, process runner and coroutine scope override the abstract members of
 * the base class, so the base class's shared logic runs against these objects.
 */
class OSIntegrationManagerWindows(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val processRunner: ProcessRunner
) : OSIntegrationManagerImpl() {

  /**
   * Any requested target is only logged; the copy always goes to `bin` under the data location.
   * `runProduct` is called with the result whether or not the install succeeded, and the error
   * report follows it.
   */
  override fun install(installTarget: Path?) {
    var bin = StandardPaths.toolboxDataLocation.resolve("bin")
    if (installTarget != null) {
      Logger.error("Install target '$installTarget' is ignored. Installing into default path: '$bin'")
    }

    val isUpdated = safeInstall(bin)
    runProduct(bin, isUpdated)
    if (!isUpdated) {
      errorResult("Failed to install")
    }
  }

  /**
   * Removes the shortcut, the autorun entry and the `jetbrains` protocol handler, then deletes two
   * per-user preference keys kept under the Java preferences branch of HKCU.
   */
  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler("jetbrains")

    Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile")
    Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy")
  }

  /**
   * Snapshot and debug runs leave the system untouched, so a development build never registers
   * itself as the `jetbrains` handler or the startup program.
   */
  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    if (Build.isSNAPSHOT || commandLine.isDebug) return

    ensureStartMenuShortcut(startMenuShortcut)
    Win32Integration.registerProtocolHandler("jetbrains", getApplicationExecutable())
    ensureAutorun(runOnStartup)
  }

  /**
   * Checks the snapshot flag again because callers may reach this method directly, without going
   * through `ensureOSIntegration`.
   */
  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return

    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
    } else {
      Win32Integration.removeAutoRunEntry()
    }
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    if (enabled) {
      Win32Integration.ensureStartMenuShortcut()
    } else {
      Win32Integration.removeStartMenuShortcut()
    }
  }

  override val fileManagerName: String get() {
    return "Explorer"
  }

  override fun unsafeOpenPath(path: Path) {
    Win32Integration.openExplorerAndSelect(path.toString())
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // a double quote would close the quoted argument and let the rest run as a cmd command
    if (!url.contains('"') && tryRunSystemExecutable("cmd", arrayOf(
      "/c",
      "start \"\" \"$url\"")
    )) return
    Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  override fun openSystemProxySettings() {
    launch {
      val controlPanel = StandardPaths.findExecutable("control")
      if (controlPanel == null) {
        Logger.warn("Can not find Control Panel executable")
        return@launch
      }
      // Runs in a launched coroutine, and the process is not awaited, so the caller returns before
      // Control Panel opens.
      processRunner.forkProcessNoWait(controlPanel, listOf("inetcpl.cpl,,4"), workingDir = null, runAs = RunAsMode.RunAsUser)
    }
  }

  private fun safeInstall(bin: Path): Boolean {
    try {
      val source = StandardPaths.applicationDir

      Logger.info("Update: installing application from $source to $bin")

      // Both names take the epoch seconds as a suffix, which the cleanup below matches through the
      // `bin.new` and `bin.old` prefixes.
      val binNew = "${bin}.new${Clock.System.now().epochSeconds}".toPath()
      val binOld = "${bin}.old${Clock.System.now().epochSeconds}".toPath()

      try {
        // Leftovers from earlier installs are deleted first; a failure here is only logged,
        // because the timestamped names cannot clash with the new ones.
        bin.parent?.let {
          fileSystem.list(it)
            .filter { item -> item.name.startsWith("bin.new") || item.name.startsWith("bin.old") }
            .forEach(fileSystem::deleteRecursively)
        }
      } catch (t: Throwable) {
        Logger.warn(t, "Update: unable to remove old directories")
      }

      val errorMessagePrefix = "Update: unable to copy files to $binNew, terminating update"
      try {
        fileSystem.copyRecursively(source, binNew)
      } catch (t: Throwable) {
        errorResult("$errorMessagePrefix: ${t.message}", t)
      }

      // A first install has no `bin` yet, so the rename to `binOld` is skipped in that case.
      if (fileSystem.exists(bin) && !rename(bin, binOld)) {
        errorResult("Update: unable to rename $bin to $binOld, terminating update")
      }

      if (!rename(binNew, bin)) {
        // Puts the previous copy back under `bin` before reporting the failure.
        rename(binOld, bin)
        errorResult("Update: unable to rename $binNew to $bin, terminating update")
      }

      // overwrite old Toolbox entries if any, or create a new one
      try {
        Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox", "DisplayVersion", Build.buildNumber.value)
        // A size of zero KiB is not written to the uninstall entry, so that entry keeps whatever
        // `EstimatedSize` it already had.
        val size = fileSystem.calculateSizeRecursively(bin).kibibytes
        if (size > 0) {
          Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Toolbox", "EstimatedSize", size.toString())
        }
      } catch (t: Throwable) {
        Logger.info(t) // don't care
      }

      fileSystem.deleteRecursively(binOld)

      Logger.info("Update: successfully updated $bin, restarting from it")

      return true
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install application")
    }

    return false
  }

  /**
   * Every outcome sleeps one `delay` after the last attempt. With the defaults of 5 attempts and 1
   * second, a move that always fails sleeps 4 times inside the loop and once at the end, which
   * adds up to 5 seconds.
   */
  private fun rename(from: Path, to: Path, attempts: Int = 5, delay: Duration = 1.seconds): Boolean {
    for (i in 1..attempts) {
      try {
        moveFile(from, to)
        Thread.sleep(delay.inWholeMilliseconds)
        return true
      } catch (t: Throwable) {
        Logger.warn(t, "Failed to move $from -> $to (attempt #$i)")
        if (i != attempts) {
          Thread.sleep(delay.inWholeMilliseconds)
          continue
        }
      }
    }

    Thread.sleep(delay.inWholeMilliseconds)
    return false
  }

  /**
   * The fallback moves each child of `from` into `to`, so `to` receives the contents, not the
   * `from` directory itself.
   */
  private fun moveFile(from: Path, to: Path) {
    try {
      fileSystem.atomicMove(from, to)
    } catch (e: IOException) {
      Logger.warn("Failed to move $from -> $to atomically. Fall back to recursive move.")
      for (it in fileSystem.list(from)) {
        fileSystem.moveRecursively(it, to.resolve(it.name))
      }
    }
  }

  /**
   * Returns true both when the entry is written and when it is already present. A missing `Path`
   * value is read as an empty string.
   */
  override fun addLocationToPath(location: Path): Boolean {
    val locationToAdd = location.toString()
    val userPath = Win32Integration.readRegValue(Win32Registry.Hive.HKCU, "Environment", "Path") ?: ""
    val newUserPath = appendToPath(userPath, locationToAdd)
    return if (newUserPath != null) {
      Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "Environment", "Path", newUserPath)
      Logger.debug("The `$location` location is added to the user PATH (`$userPath`)")
      true
    } else {
      Logger.debug("The `$location` location is already in the user PATH (`$userPath`)")
      true
    }
  }

  companion object {
    /**
     * Returns null when the entry is already present, matched without regard to case. Otherwise
     * empty pieces are dropped and a separator follows every entry: for example, `"C:\a;;C:\b"`
     * plus `"C:\x"`, with `;` as the separator, becomes `"C:\a;C:\b;C:\x;"`, and an empty old path
     * gives `"C:\x;"`.
     */
    internal fun appendToPath(oldPath: String, newEntry: String): String? {
      val pathElements = oldPath.split(StandardPaths.pathSeparator)
      val alreadyAdded = pathElements.any { it.equals(newEntry, ignoreCase = true) }

      // Do not modify the PATH if we already have the entry.
      if (alreadyAdded) return null

      return pathElements
        .plus(newEntry)
        .filter { it.isNotEmpty() }
        .joinToString("") { "$it${StandardPaths.pathSeparator}" }
    }
  }
}
