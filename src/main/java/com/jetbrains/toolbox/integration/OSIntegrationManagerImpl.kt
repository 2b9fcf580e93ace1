/*
 * Provides the shared part of an OS integration manager, with subclasses supplying the file
 * system, process runner, coroutine scope and platform-specific install, uninstall, autostart and
 * shortcut steps. Requests to open URLs, files and paths are launched on the coroutine scope, and
 * any exception is logged instead of being propagated. At startup, the command line picks one of
 * three paths: uninstall, install, or ensuring OS integration from the current settings. It also
 * relaunches the application with arguments telling the new process which pid to wait for, and
 * adds an export line to the shell profile files returned by profileFiles.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.IOException
import java.nio.file.Files

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl : OSIntegrationManager {
  protected abstract val fileSystem: FileSystem

  protected abstract val commandLine: CommandLine

  protected abstract val coroutineScope: CoroutineScope

  abstract override val logFile: Path

  protected abstract val processRunner: ProcessRunner

  protected abstract fun install(installTarget: Path?)

  protected abstract fun uninstall()

  protected abstract fun ensureOSIntegration(autostart: Boolean, startMenuShortcut: Boolean)

  protected abstract fun ensureAutorun(autostart: Boolean)

  protected abstract fun ensureStartMenuShortcut(startMenuShortcut: Boolean)

  /**
   * Fire-and-forget: callers get no Job back, so they cannot await or cancel the block.
   */
  protected fun launch(block: suspend CoroutineScope.() -> Unit) {
    coroutineScope.launch(block = block)
  }

  /**
   * Runs the block in the scope's coroutine context and suspends the caller until it returns a
   * value.
   */
  private suspend fun <T> withLocalContext(block: suspend CoroutineScope.() -> T): T =
    withContext(coroutineScope.coroutineContext, block)

  protected open suspend fun unsafeEditFile(path: Path) {
    unsafeOpenUrl(path.toString())
  }

  override fun editFile(path: Path) = launch {
    try {
      unsafeEditFile(path)
    } catch (e: Throwable) {
      Logger.error(e, "Can't open '$path' in editor.")
    }
  }

  protected open suspend  fun unsafeOpenUrl(url: String) {
    val browsers = listOf("google-chrome", "firefox", "mozilla")
    //try to find a configured browser executable
    val foundBrowser = browsers.any { tryRunSystemExecutable(it, arrayOf(url)) }
    if (!foundBrowser) {
      Logger.error("Didn't find any executable to handle $url")
    }
  }

  override fun openUrl(url: String) = launch {
    try {
      unsafeOpenUrl(url)
    } catch (e: Throwable) {
      Logger.error(e, "Can't open URL: '$url'")
    }
  }

  override fun openLogFile() = openPath(logFile)

  /**
   * Returns the resolved path only when it exists in fileSystem, otherwise null.
   */
  override suspend fun toolLogFileExists(logsDirectoryPath: Path, logFileName: String): Path? = withLocalContext {
    logsDirectoryPath.resolve(logFileName).ifExists()
  }

  override suspend fun locateToolLogFile(logsDirectoryPath: Path, logFileName: String): Boolean {
    // A missing log file returns false without trying to open anything.
    val absolutePath = toolLogFileExists(logsDirectoryPath, logFileName)?.toFile()?.absolutePath ?: return false
    return openPathSafely(absolutePath.toPath())
  }

  protected abstract fun unsafeOpenPath(path: Path)

  override fun openPath(path: Path) {
    launch {
      openPathSafely(path)
    }
  }

  /**
   * Turns any failure of the platform-specific opener into a logged false, so neither openPath nor
   * locateToolLogFile throws.
   */
  private fun openPathSafely(path: Path): Boolean =
    try {
      unsafeOpenPath(path)
      true
    } catch (t: Throwable) {
      Logger.error(t, "Can't open '$path', skipping")
      false
    }

  /**
   * Performs startup tasks like uninstalling or installing when the corresponding flag is set.
   *
   * @return true if uninstall or install was performed, OS integration asked to exit,
   * or integration into the system was requested; false otherwise
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    if (commandLine.isUninstallMode) {
      Logger.info("Uninstalling")
      uninstall()
      openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
      return true
    }
    if (commandLine.isInstallMode) {
      Logger.debug("Installing pid: ${ProcessHandle.current().pid()}")
      // Only a relaunch that waits on an earlier pid, on Windows, sleeps for 5 seconds, and it
      // blocks the calling thread.
      if (commandLine.waitForPid > 0 && com.jetbrains.toolbox.common.platform.OS.isWindows) {
        Logger.info("Waiting additional 5 seconds to let OS unblock files")
        Thread.sleep(5.seconds.inWholeMilliseconds)
      }

      val installTargetPath = commandLine.installTarget
      Logger.info("Installing to '$installTargetPath'")
      try {
        install(installTargetPath)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to install Toolbox App update")
        // A failed install is recorded in settings, but the method still returns true below.
        settingsManager.updateSettings { settings -> settings.copy(update = settings.update.copy(completedSuccessfully = false)) }
      }
      Logger.debug("Returning true, pid: ${ProcessHandle.current().pid()}")
      return true
    }
    try {
      val settings = settingsManager.settings.value
      ensureOSIntegration(settings.autostart, settings.startMenuShortcut)
    } catch (e: ExitAfterStartupTaskPerformedException) {
      Logger.info(e.message)
      return true
    }
    // Reached only when neither mode flag is set and integration did not ask to exit.
    return commandLine.isIntegrateIntoSystem
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    val settings = settingsManager.settings.value

    ensureAutorun(settings.autostart)
    ensureStartMenuShortcut(settings.startMenuShortcut)
  }

  /**
   * Starts the program again from the folder of its own executable, as the Linux manager does from its AppImage.
   */
  override fun runToolboxApp(): Boolean =
    getApplicationExecutable().parent?.let { runProduct(it, true) } ?: false

  protected fun runProduct(bin: Path, isUpdated: Boolean): Boolean {
    // The executable's file name is reused, so bin must contain a file with the same name as the
    // running executable.
    val exeFromBin = bin.resolve(getApplicationExecutable().name)
    Logger.info("Launching $exeFromBin")

    val args = getArgumentsForUpdatedToolbox(isUpdated)
    val errorMessagePrefix = "startup failed"
    try {
      processRunner.forkProcessNoWait(exeFromBin.toFile(), args, bin.toFile(), runAs = RunAsMode.RunAsUser)
    } catch (t: Throwable) {
      // If forking throws, the outcome is left to errorResult.
      errorResult(errorMessagePrefix + ": " + t.message, t)
    }

    Logger.info("successfully started $exeFromBin")
    return true
  }

  /**
   * For example, pid 1234 with isUpdated true and only debug set gives --wait-for-pid 1234
   * --update-successful --debug --clean-temp-directory; listOfNotNull drops the nulls for unset
   * flags.
   */
  protected fun getArgumentsForUpdatedToolbox(isUpdated: Boolean) =
    listOfNotNull(
      "--wait-for-pid", ProcessHandle.current().pid().toString(),
      if (isUpdated) "--update-successful" else "--update-failed",
      if (commandLine.isMinimize) "--minimize" else null,
      if (commandLine.isDebug) "--debug" else null,
      "--clean-temp-directory"
    )

  /**
   * Returns false, and never throws, when the executable is not found or fails to fork.
   */
  protected fun tryRunSystemExecutable(executable: String, args: Array<String>, workingDir: Path = StandardPaths.applicationDir): Boolean {
    return try {
      val path = StandardPaths.findExecutable(executable)
      if (path == null) {
        Logger.error("Cannot find system executable for '$executable'")
        false
      } else {
        processRunner.forkProcessNoWait(path, args.toList(), workingDir.toFile())
        true
      }
    } catch (t: Throwable) {
      Logger.error(t, "Unable to run system executable for '$executable'")
      false
    }
  }

  /**
   * Extends Throwable rather than Exception, so only catch blocks for Throwable or this type
   * handle it.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  companion object {
    /**
     * A path containing ':' is rejected because PATH uses ':' as its separator. Backslashes are
     * escaped first, so the backslashes added for $, " and ` are not doubled. For example,
     * /opt/a$b becomes /opt/a\$b.
     */
    internal fun Path.getEscapedOrNull(): String? {
      val path = toString()
      if (path.contains(":")) {
        return null
      }
      return path
        .replace("\\", "\\\\")
        .replace("$", "\\$")
        .replace("\"", "\\\"")
        .replace("`", "\\`")
    }
  }

  /**
   * With the default empty list, addLocationToPath updates nothing and returns false.
   */
  protected open fun profileFiles() = emptyList<Path>()

  protected fun Path.ifExists(): Path? = takeIf { fileSystem.exists(it) }

  override fun addLocationToPath(location: Path): Boolean {
    val escapedLocation = location.getEscapedOrNull() ?: return false
    // For /opt/bin this is export PATH="$PATH:/opt/bin", with $PATH left for the shell to expand.
    val lineToAdd = "export PATH=\"\$PATH:${escapedLocation}\""

    var atLeastOneProfileUpdated = false
    for (profileFile in profileFiles()) {
      val contents: String
      var backupFile: Path? = null
      if (fileSystem.exists(profileFile)) {
        if (!fileSystem.isWritable(profileFile)) {
          Logger.debug("The profile file $profileFile is not writable, skipping")
          continue
        }

        val metadata = fileSystem.metadataOrNull(profileFile)
        if (metadata == null || !metadata.isRegularFile) {
          Logger.debug("The profile file $profileFile is not regular file, skipping")
          continue
        }

        // A symbolic link is skipped because the atomic move below would move the link itself, not
        // its target.
        if (Files.isSymbolicLink(profileFile.toNioPath())) {
          Logger.warn("The profile file $profileFile is a symbolic link, skipping")
          continue
        }

        contents = try {
          fileSystem.source(profileFile).buffer().use { it.readUtf8() }
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read from $profileFile")
          continue
        }

        // An exact match already present ends the whole call with true, and the remaining profile
        // files are not examined.
        if (contents.lineSequence().contains(lineToAdd)) {
          return true
        }

        // The original is moved aside, not copied, so the write below creates a fresh file at
        // profileFile.
        backupFile = "$profileFile.bak".toPath()
        try {
          fileSystem.atomicMove(profileFile, backupFile)
        } catch (e: Exception) {
          Logger.debug(e, "Couldn't back up $profileFile to $backupFile")
          continue
        }
      } else {
        contents = ""
      }

      Logger.info("Adding '$location' to PATH in $profileFile")
      try {
        fileSystem.sink(profileFile).buffer().use { it.writeUtf8(updateContents(contents, lineToAdd)) }
      } catch (e: IOException) {
        Logger.debug(e, "Couldn't write to $profileFile")
        // On a failed write, the backup is moved back; any error from that restore is swallowed.
        backupFile?.let { runCatching { fileSystem.atomicMove(it, profileFile) } }
        continue
      }

      atLeastOneProfileUpdated = true
    }

    return atLeastOneProfileUpdated
  }

  private fun updateContents(contents: String, lineToAdd: String): String {
    // replace an existing Toolbox App PATH export, otherwise append a new block
    val lines = contents.lines()
    val markerLineIdx = lines.indexOfFirst { it == "# Added by Toolbox App" }
    // The marker must have at least two lines after it. A block written by this method ends in a
    // blank line, and lines() then yields two empty strings after the export line.
    if (0 <= markerLineIdx && markerLineIdx < lines.lastIndex - 1) {
      val exportLine = lines[markerLineIdx + 1]
      if (exportLine.startsWith("export PATH=")) {
        // Every occurrence of the marker followed by that same export line is replaced, not only
        // the first.
        return contents.replace("""
          |# Added by Toolbox App
          |${exportLine}""".trimMargin(), """
          |# Added by Toolbox App
          |${lineToAdd}""".trimMargin()
        )
      }
    }

    // For empty contents the result is "\n\n# Added by Toolbox App\nexport PATH=...\n\n", which
    // the marker check above can later find and replace.
    return contents + "\n\n# Added by Toolbox App\n$lineToAdd\n\n"
  }
}
