/*
 * Provides the shared base for per-platform OS integration that concrete subclasses complete
 * through install, uninstall, ensureAutorun, openFile and profileFiles. performStartupTasks picks
 * one startup mode from the command line: uninstall, install, or normal autorun setup. Other
 * methods open URLs, files and logs, find old versioned directories that match a pattern ending in
 * '*', and add an export PATH line to shell profile files, keeping a .bak copy of each profile
 * while it is rewritten.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isReadable
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl(
    protected val fileSystem: FileSystem,
    protected val commandLine: CommandLine,
    private val logFile: File
) : OSIntegrationManager {

  abstract fun install(target: String)
  abstract fun uninstall()
  abstract fun ensureAutorun(autoLaunch: Boolean)
  abstract fun openFile(path: String)

  open fun ensureOSIntegration(runOnStartup: Boolean) {
    // Autorun is configured only when the build is not a snapshot and the app is not running in
    // debug mode.
    if (!Build.isSNAPSHOT && !commandLine.isDebug) ensureAutorun(runOnStartup)
  }

  override fun editFile(filename: String) {
    // The filename goes through openUrl, so it is handed to the first browser found rather than to
    // openFile.
    openUrl(filename)
  }

  override fun openEventLog(eventLogPath: String) {
    openPath(eventLogPath)
  }

  override fun openUrl(url: String) {
    val browsers = listOf("google-chrome", "firefox", "mozilla")

    // Browsers are tried in list order, and the first one found as an executable is launched. A
    // browser that is found but then fails after the fork is not followed by the next one.
    for (browser in browsers) {
      if (tryRunSystemExecutable(browser, url)) return
    }

    Logger.error("Didn't find any executable to handle $url")
  }

  override fun openLogFile() {
    try {
      // Any exception, including one from the subclass's openFile, is logged and swallowed.
      val absolutePath = logFile.absolutePath
      openFile(absolutePath)
    } catch (e: Exception) {
      Logger.error(e, "Can't open log file, skipping")
    }
  }

  // Pattern is:
  // /some/path*
  // with an internal convention that '*' is only allowed in the last position
  // used for cases like Toolbox App caches:
  // /Library./Caches/JetBrains/Toolbox-*
  // When Toolbox-2.4.2, Toolbox-2.3.1, Toolbox-2.1.0 will be considered old paths
  private fun processPattern(pattern: String): Pair<Path, Regex>? {
    // Only the last '*' is located, and it must be the final character. For example,
    // "/a/Toolbox*x" gives i=10 with length 12, so it is rejected.
    val i = pattern.lastIndexOf('*')
    if (i < 0 || i != pattern.length - 1) {
      Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
      return null
    }
    // For "/Caches/JetBrains/Toolbox-*", s is "/Caches/JetBrains/Toolbox-", the filename is
    // "Toolbox-" and the parent is "/Caches/JetBrains".
    val s = pattern.substring(0, pattern.length - 1)
    val patternAsPath = File(s).toPath()
    val filename = patternAsPath.fileName?.toString()
    if (filename == null) {
      Logger.debug("Malformed directory pattern $pattern, no filename")
      return null
    }
    val parent = patternAsPath.parent?.toString()
    if (parent == null) {
      Logger.debug("Malformed directory pattern $pattern, no parent")
      return null
    }
    return try {
      // Environment variables are expanded only in the parent; the filename prefix is quoted
      // literally. The regex captures the trailing digits and dots as group 1, so "Toolbox-2.4.2"
      // yields "2.4.2". Any exception from expansion or from building the path or regex turns the
      // pattern into null.
      val resolvedParent = expandEnvironmentVariables(parent).toPath()
      resolvedParent to Regex(Pattern.quote(filename) + "([0-9.]+)")
    } catch (e: Exception) {
      Logger.debug(e, "Malformed directory pattern $pattern")
      null
    }
  }

  override fun getOldPaths(patterns: List<String>): List<Pair<String, Path>> =
    patterns.flatMap { pattern ->
      val (path, regex) = processPattern(pattern) ?: return@flatMap emptyList()
      val metadata = fileSystem.metadataOrNull(path)
      // The check passes when the parent's metadata is missing or describes a directory, as long
      // as the parent is readable. A listing failure yields an empty list.
      if (metadata?.isDirectory != false && fileSystem.isReadable(path)) {
        fileSystem.listOrNull(path)
          ?.filter { fileSystem.metadataOrNull(it)?.isDirectory == true }
          ?.mapNotNull { dir ->
            val version = regex.matchEntire(dir.name)?.groups?.get(1)?.value ?: return@mapNotNull null
            version to dir
          } ?: emptyList()
      } else emptyList()
    }

  override fun toolLogFileExists(logsDirectoryPath: Path, logFileName: String): Path? {
    val toolLogFile = logsDirectoryPath.resolve(logFileName)
    // Environment variables are expanded across the whole resolved path before the existence check
    // with java.io.File. The returned path is the expanded one.
    val normalizedLogFile = File(expandEnvironmentVariables(toolLogFile.toString()))
    return if (normalizedLogFile.exists()) normalizedLogFile.toOkioPath() else null
  }

  override fun locateToolLogFile(logsDirectoryPath: Path, logFileName: String): Boolean {
    val normalizedPath = toolLogFileExists(logsDirectoryPath, logFileName)?.toFile()?.absolutePath ?: return false

    return try {
      openFile(normalizedPath)
      true
    } catch (t: Throwable) {
      val errorMessage = t.message ?: "Failed to locate the tool log file: $normalizedPath"
      Logger.error(t, errorMessage)
      false
    }
  }

  override fun openPath(path: String) {
    try {
      openFile(expandEnvironmentVariables(path))
    } catch (e: Exception) {
      Logger.error(e, "Can't open path, skipping")
    }
  }

  /**
   * Uninstall mode is checked before install mode. Both return true, and install returns true even
   * when install itself fails.
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    if (commandLine.isUninstallMode) {
      Logger.info("Uninstalling")
      uninstall()
      openUrl("https://www.vendor.example/toolbox-app/uninstall/")
      return true
    }

    if (commandLine.isInstallMode) {
      Logger.debug("Installing pid: ${OS.PID}")
      //some time is needed for files to unlock after updater finished running
      if (commandLine.waitForPid > 0L && com.jetbrains.toolbox.common.platform.OS.isWindows) {
        Logger.info("Waiting additional 5 seconds to let OS unblock files")
        Thread.sleep(5000)
      }

      val installTargetPath = commandLine.installTarget
      Logger.info("Installing to $installTargetPath...")
      try {
        install(installTargetPath)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to install Toolbox App update")
        // A failed install turns off auto-update in settings via an atomic StateFlow update, so
        // later runs do not keep retrying it.
        settingsManager.settings.update {
          it.copy(update = it.update.copy(autoUpdate = false))
        }
      }

      Logger.debug("Returning true, pid: ${OS.PID}")
      return true
    }

    try {
      ensureOSIntegration(settingsManager.settings.value.autostart)
    } catch (e: ExitAfterStartupTaskPerformedException) {
      Logger.info(e.message)
      return true
    }

    return commandLine.isIntegrateIntoSystem
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  /**
   * It extends Throwable rather than Exception, so handlers that catch only Exception, such as
   * those in openPath and openLogFile, let it pass.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  /**
   * With the default empty list, addLocationToPath updates nothing and returns false.
   */
  protected open fun profileFiles(): List<Path> = emptyList()

  protected fun Path.ifExists(): Path? = if (fileSystem.exists(this)) this else null

  override fun addLocationToPath(location: Path): Boolean {
    val escapedLocation = location.getEscapedOrNull() ?: return false
    // For location /home/u/bin this is: export PATH="$PATH:/home/u/bin".
    val lineToAdd = "export PATH=\"\$PATH:$escapedLocation\""

    var atLeastOneProfileUpdated = false

    for (profileFile in profileFiles()) {
      var backupFile: Path? = null
      val contents = if (fileSystem.exists(profileFile)) {
        if (!fileSystem.isWritable(profileFile)) {
          Logger.debug("The profile file $profileFile is not writable, skipping")
          continue
        }

        if (fileSystem.metadataOrNull(profileFile)?.isRegularFile != true) {
          Logger.debug("The profile file $profileFile is not regular file, skipping")
          continue
        }

        if (Files.isSymbolicLink(profileFile.toNioPath())) {
          Logger.warn("The profile file $profileFile is a symbolic link, skipping")
          continue
        }

        val contents = try {
          fileSystem.read(profileFile) { readUtf8() }
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read from $profileFile")
          continue
        }

        // If an existing profile already holds the exact line, the method returns true at once and
        // leaves any remaining profiles untouched.
        if (contents.lineSequence().contains(lineToAdd)) return true

        // The profile is moved to .bak and then written fresh. If that write fails, the .bak file
        // is moved back to the profile.
        backupFile = (profileFile.toString() + ".bak").toPath()

        try {
          fileSystem.atomicMove(profileFile, backupFile)
        } catch (e: Exception) {
          Logger.debug(e, "Couldn't back up $profileFile to $backupFile")
          continue
        }
        contents
      } else {
        ""
      }

      Logger.info("Adding '$location' to PATH in $profileFile")

      try {
        fileSystem.write(profileFile, mustCreate = false) {
          writeUtf8(updateContents(contents, lineToAdd))
        }
      } catch (e: IOException) {
        Logger.debug(e, "Couldn't write to $profileFile")
        backupFile?.let { runCatching { fileSystem.atomicMove(it, profileFile) } }
        continue
      }
      // True is returned if at least one profile was written, even if others were skipped.
      atLeastOneProfileUpdated = true
    }
    return atLeastOneProfileUpdated
  }

  // The previous version may have a different 'location', but still treated as the same entity.
  // In that case, replace the previous line with the new line instead of accumulating similar lines.
  private fun updateContents(contents: String, lineToAdd: String): String {
    val lines = contents.lines()

    val markerLineIdx = lines.indexOf("# Added by Toolbox App")

    // The marker must be followed by at least two more lines; the range excludes lastIndex-1, so
    // the maximum index is lastIndex-2. Blocks written below end with "\n\n", so lines() gives
    // marker, export line, "", "", which satisfies this.
    if (markerLineIdx in 0..<lines.lastIndex - 1) {
      val exportLine = lines[markerLineIdx + 1]

      if (exportLine.startsWith("export PATH=")) {
        // This replaces every occurrence of the marker followed by that exact export line, which
        // updates a stale location in place.
        return contents.replace("# Added by Toolbox App\n$exportLine", "# Added by Toolbox App\n$lineToAdd")
      }
    }

    // For contents "a\n" the result is "a\n\n\n# Added by Toolbox App\nexport PATH=...\n\n".
    return contents + "\n\n# Added by Toolbox App\n$lineToAdd\n\n"
  }

  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    // The executable name comes from the current application executable and is resolved inside
    // bin.
    val exeFromBin = bin / OS.getApplicationExecutable().name
    Logger.info("Launching $exeFromBin")
    val arguments = getArgumentsForUpdatedToolbox(isUpdated)
    val errorMessagePrefix = "startup failed"
    try {
      // The process is forked as the user with bin as its working directory, and it is not
      // awaited.
      Processes.forkProcessNoWait(exeFromBin, arguments, bin, runAsMode = RunAsMode.RunAsUser)
    } catch (t: Throwable) {
      return errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    Logger.info("successfully started $exeFromBin")
    return true
  }

  /**
   * With isUpdated=true, minimize on and debug off, this gives ["--wait-for-pid", "<pid>",
   * "--update-successful", "--minimize", "--clean-temp-directory"]. takeIf yields null for unset
   * flags, and listOfNotNull drops those nulls.
   */
  protected fun getArgumentsForUpdatedToolbox(isUpdated: Boolean): List<String> =
    listOfNotNull(
      "--wait-for-pid",
      OS.PID.toString(),
      if (isUpdated) "--update-successful" else "--update-failed",
      "--minimize".takeIf { commandLine.isMinimize },
      "--debug".takeIf { commandLine.isDebug },
      "--clean-temp-directory")

  companion object {
    // Escapes the path for use inside a double-quoted shell string; paths containing ':' are rejected
    internal fun Path.getEscapedOrNull(): String? {
      val path = toString()
      // ':' separates PATH entries, so such a location could not be added as one entry.
      if (':' in path) return null
      // Backslashes are escaped first so that the backslashes added later are not doubled. For
      // example, /a$b becomes /a\$b.
      return path
        .replace("\\", "\\\\")
        .replace("$", "\\$")
        .replace("\"", "\\\"")
        .replace("`", "\\`")
    }

    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val path = StandardPaths.findExecutable(executable)
      if (path == null) {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      // The process runs in the application directory. Exceptions from the fork propagate to the
      // caller instead of giving false.
      Processes.forkProcessNoWait(path, args.toList(), StandardPaths.applicationDir.toFile())
      return true
    }

    fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean {
      val path = StandardPaths.findExecutable(executable)
      if (path == null) {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      // This matches tryRunSystemExecutable except that the working directory is the filesystem
      // root.
      Processes.forkProcessNoWait(path, args.toList(), File("/"))
      return true
    }
  }
}
