/*
 * Platform-specific OS integration is built on this base: the factory picks a Windows, Linux or
 * Mac subclass from the detected OS, and that subclass supplies install, uninstall, autorun, file
 * opening and activation links. The shared code opens URLs, paths and log files through the
 * subclass's openFile, finds old versioned config directories by matching patterns that end in a
 * star, and appends a PATH export to shell profile files while keeping a backup.
 * performStartupTasks decides whether this run ends after install, uninstall or integration.
 * runProduct clears UI logs and the cef-data and cef-cache directories, then forks the application
 * executable.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.regex.Pattern

abstract class OSIntegrationManagerImpl(protected val commandLine: CommandLine, private val logFile: File) : OSIntegrationManager {

  companion object {
    /**
     * The when is used as an expression without an else branch, so it must cover every
     * PlatformOS.Type, with one subclass per type.
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl {
      return when (PlatformOS.type) {
        PlatformOS.Type.Windows -> OSIntegrationManagerWindows(commandLine, logFile)
        PlatformOS.Type.Linux -> OSIntegrationManagerLinux(commandLine, logFile)
        PlatformOS.Type.Mac -> OSIntegrationManagerMac(commandLine, logFile)
      }
    }

    /**
     * Returns false only when StandardPaths.findExecutable finds nothing; true means the process
     * was forked without waiting, not that it worked.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String) : Boolean {
      val executablePath = StandardPaths.findExecutable(executable) ?: run {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      Processes.forkProcessNoWait(executablePath, args.toList(), StandardPaths.applicationDir)
      return true
    }

    /**
     * Same lookup as tryRunSystemExecutable, but the child's working directory is the filesystem
     * root instead of the application directory.
     */
    fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String) : Boolean {
      val executablePath = StandardPaths.findExecutable(executable) ?: run {
        Logger.error("Cannot find system executable for $executable")
        return false
      }
      Processes.forkProcessNoWait(executablePath, args.toList(), File("/"))
      return true
    }
  }

  abstract fun install(target: String)

  abstract fun uninstall()

  /**
   * Set up OS-specific integration
   */
  open fun ensureOSIntegration(runOnStartup: Boolean) {
    // Autorun is only registered in non-snapshot, non-debug runs; onSettingsChange calls
    // ensureAutorun without this check.
    if (!Build.isSNAPSHOT && !commandLine.isDebug) {
      ensureAutorun(runOnStartup)
    }
  }

  abstract fun ensureAutorun(runOnStartup: Boolean)

  /**
   * Ask OS to launch specified file in an editor
   */
  abstract fun openFile(path: String)

  /**
   * The file name is handed to openUrl, so it becomes the argument of whichever browser executable
   * is found first.
   */
  override fun editFile(filename: String) {
    openUrl(filename)
  }

  override fun openEventLog(eventLogPath: String) {
    openPath(eventLogPath)
  }

  /**
   * Asks the system to launch the browser to show a page
   */
  override fun openUrl(url: String) {
    // any stops at the first executable that is found and launched, so at most one starts, and the
    // list order sets the priority.
    val firstSuccessful = listOf(
      "google-chrome",
      "firefox",
      "mozilla",
    ).any { tryRunSystemExecutable(it, url) }

    if (!firstSuccessful) {
      Logger.error("Didn't find any executable to handle $url")
    }
  }

  abstract fun createActivationHandler(
    channelSettingsManager: ChannelSettingsManagerBase,
    settingsManager: SettingsManager
  ): OSLinks

  override fun openLogFile() {
    try {
      // Any exception from openFile is logged and swallowed, so a failed open never reaches the
      // caller.
      val logFileCanonical = logFile.absolutePath
      openFile(logFileCanonical)
    }
    catch (e: Exception) {
      Logger.error(e, "Can't open log file, skipping")
    }
  }

  /**
   * @return path and pattern
   */
  private fun processPattern(pattern: String): Pair<File, Regex>? {
    // Only patterns whose last star is the final character pass this check; "/home/u/.Idea*" gives
    // parent "/home/u" and regex "\Q.Idea\E([0-9.]+)", which matches ".Idea2020.1" and captures
    // "2020.1".
    val indexOfStar = pattern.lastIndexOf('*')
    if (indexOfStar != pattern.length - 1) {
      Logger.debug("Malformed directory pattern, expected the only * as the last character, but was $pattern")
      return null
    }

    val patternAsPath = File(pattern.substring(startIndex = 0, pattern.length - 1))
      .toPath()

    val filename = (patternAsPath.fileName?.toString()) ?: run {
      Logger.debug("Malformed directory pattern $pattern, no filename")
      return null
    }
    val parentPath = patternAsPath.parent?.toString() ?: run {
      Logger.debug("Malformed directory pattern $pattern, no parent")
      return null
    }

    // Environment variables are expanded in the parent only, and Pattern.quote makes the prefix
    // literal; any exception yields null, so the pattern is skipped.
    return try {
      Pair(
        File(parentPath.expandEnvironmentVariables()),
        Regex(Pattern.quote(filename) + "([0-9.]+)")
      )
    } catch (e: Exception) {
      Logger.debug(e, "Malformed directory pattern $pattern")
      return null
    }

  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    // The legacy home-directory pattern is appended to the given patterns and goes through the
    // same processPattern checks.
    val directoryPattern = "." + config.directory
    val oldPattern = StandardPaths.home + StandardPaths.separator + directoryPattern
    val baseNames = patterns + oldPattern
    val recentFileName = config.recentProjectsFilename
    // Each matched directory yields two candidate recent-projects files, and only the ones that
    // exist are returned, as absolute paths.
    return getOldPaths(baseNames)
      .flatMap { (_, file) ->
        listOf(
          file / "config" / "options" / recentFileName,
          file / "options" / recentFileName,
        )
      }
      .map { it.absolutePath }
      .filter { File(it).exists() }

  }

  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
    // A malformed pattern, or a base that is missing, not a directory or unreadable, adds nothing;
    // otherwise each subdirectory whose whole name matches becomes a (version, directory) pair.
    return patterns.flatMap { pattern ->
      val processed = processPattern(pattern) ?: return@flatMap listOf()
      val path = processed.first

      val base = if (path.exists() && path.isDirectory && path.canRead()) path else null
      base
        ?.listFiles()
        ?.filter { it.isDirectory }
        ?.mapNotNull { child ->
          processed.second.matchEntire(child.name)
            ?.groups?.get(1)?.value
            ?.let { Pair(it, child) }
        }
        .orEmpty()
    }
  }

  override fun toolLogFileExists(logsDirectoryPath: File, logFileName: String): okio.Path? {
    // Expansion runs on the joined path, so logsDirectoryPath may hold unexpanded variables; the
    // result is null when no file exists there.
    return (logsDirectoryPath / logFileName)
      .path
      .expandEnvironmentVariables()
      .let(::File)
      .takeIf { it.exists() }
      ?.toOkioPath()
  }

  override fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {
    // Returns false when the file is missing or openFile throws anything, including Errors, since
    // Throwable is caught.
    val logFilePath = toolLogFileExists(logsDirectoryPath, logFileName)?.toFile()
      ?.absolutePath
      ?: return false

    return try {
      openFile(logFilePath)
      true
    } catch (t: Throwable) {
      val message = t.message ?: "Failed to locate the tool log file: $logFilePath"
      Logger.error(t, message)
      false
    }
  }

  override fun openPath(path: String) {
    try {
      openFile(path.expandEnvironmentVariables())
    }
    catch (e: Exception) {
      Logger.error(e, "Can't open path, skipping")
    }
  }

  /**
   * With no profile files, addLocationToPath finds nothing to update and returns false.
   */
  protected open fun profileFiles(): List<File> = emptyList()

  protected fun File.ifExists(): File? = this.takeIf { it.exists() }

  override fun addLocationToPath(location: File): Boolean {
    // The same exact line is used to detect a previous run, so an existing line that differs only
    // in spacing or quoting is not recognised.
    val lineToAdd = "export PATH=\"\$PATH:${location.absolutePath}\""
    var atLeastOneProfileUpdated = false
    for (profileFile in profileFiles()) {
      val hadProfile = profileFile.exists()
      val content: String
      // An existing profile is skipped when it is not writable, not a regular file, a symbolic
      // link, or unreadable.
      if (profileFile.exists()) {
        if (!profileFile.canWrite()) {
          Logger.debug("The profile file $profileFile is not writable, skipping")
          continue
        }
        if (!profileFile.isFile) {
          Logger.debug("The profile file $profileFile is not regular file, skipping")
          continue
        }
        if (Files.isSymbolicLink(profileFile.toPath())) {
          Logger.warn("The profile file $profileFile is a symbolic link, skipping")
          continue
        }

        content = try {
          profileFile.readText()
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read from $profileFile")
          continue
        }

        // Returns true at once, without visiting the remaining profiles.
        if (content.lineSequence().any { it == lineToAdd }) {
          // already added
          return true
        }

        // Renaming moves the original out of the way so that createNewFile below can succeed; the
        // .bak file keeps the old contents.
        val backup = File(profileFile.absolutePath + ".bak")
        if (!profileFile.renameTo(backup)) {
          Logger.debug("Couldn't back up ${profileFile.absolutePath} to ${backup.absolutePath}")
          continue
        }
      }
      else{
        content = ""
      }

      // This creates a missing profile, or re-creates one that was just renamed; it fails if a
      // file still exists at that path.
      if(!profileFile.createNewFile()) {
        Logger.debug("Couldn't create ${profileFile.absolutePath}")
        continue
      }

      Logger.info("Adding ${location.absolutePath} to PATH in $profileFile")
      try {
        // The old content is rewritten in full, followed by blank lines, a marker comment and the
        // export line.
        profileFile.writeText("$content\n\n" +
                              "# Added by Toolbox App\n" +
                              "$lineToAdd\n\n")
      } catch (e: IOException) {
        Logger.debug(e, "Couldn't write to ${profileFile.absolutePath}")
        // On a write failure the partial file is removed and, for a profile that existed before,
        // the backup is renamed back.
        profileFile.delete()
        if (hadProfile) {
          File(profileFile.absolutePath + ".bak").renameTo(profileFile)
        }
        continue
      }
      atLeastOneProfileUpdated = true
    }
    return atLeastOneProfileUpdated
  }

  /**
   * It extends Throwable rather than Exception, so catch (e: Exception) blocks do not intercept
   * it; performStartupTasks turns it into a true result.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  /**
   * True means this run was used up by a startup task: uninstall, install (even a failed one), an
   * ExitAfterStartupTaskPerformedException, or integrate-into-system mode. Uninstall is checked
   * first.
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    if (commandLine.isUninstallMode) {
      Logger.info("Uninstalling")
      uninstall()
      openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
      return true
    }

    if (commandLine.isInstallMode) {
      Logger.debug("Installing pid: ${OS.PID}")
      // The extra 5 s wait happens only on Windows, and only when a pid to wait for was given.
      if (commandLine.waitForPid > 0 && PlatformOS.isWindows) {
        Logger.info("Waiting additional 5 seconds to let OS unblock files")
        Thread.sleep(5000L)
      }
      val target = commandLine.installTarget
      Logger.info("Installing to $target...")
      try {
        install(target)
      }
      catch (t: Throwable) {
        Logger.error("Failed to install Toolbox App update ${t.message}")
        // A failed install turns off the update-available flag through an atomic update of the
        // settings flow.
        settingsManager.settings.update { old ->
          old.copy(update = old.update.copy(available = false))
        }
      }
      Logger.debug("Returning true, pid: ${OS.PID}")
      return true
    }

    try {
      // Integration uses the persisted autostart setting.
      ensureOSIntegration(settingsManager.settings.value.autostart)
    } catch (e: ExitAfterStartupTaskPerformedException) {
      Logger.info(e.message)
      return true
    }

    if (commandLine.isIntegrateIntoSystem) {
      return true
    }

    return false
}

  fun onSettingsChange(settingsManager: SettingsManager) {
    // Calls ensureAutorun directly, so the snapshot and debug guard in ensureOSIntegration does
    // not apply here.
    ensureAutorun(settingsManager.settings.value.autostart)
  }

  fun runProduct(bin: File, isUpdated: Boolean): Boolean {

    // Failures are only logged as warnings, so cleanup never blocks the launch.
    try {
      (logsDirectory  / "toolbox-ui.log").delete()
      (logsDirectory  / "toolbox-ui.log.zip").delete()
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to delete toolbox-ui.log")
    }
    // Every failure while deleting these directories is silently ignored.
    try {
      (StandardPaths.appLocalDataLocationFile  / "cef-data").deleteRecursively()
      (StandardPaths.appLocalDataLocationFile  / "cef-cache").deleteRecursively()
    } catch (_: Throwable) {
    }

    // The executable keeps the current application executable's file name, resolved inside bin.
    val executable = bin / OS.getApplicationExecutable().name
    Logger.info("Launching $executable")

    val arguments = mutableListOf<String>().also {
      // The child gets this process's PID to wait for and a flag reporting the update outcome; the
      // minimize and debug flags are passed on.
      it.addAll(listOf("--wait-for-pid", OS.PID.toString(), if (isUpdated) "--update-successful" else "--update-failed"))
      if (commandLine.isMinimize) {
        it.add("--minimize")
      }

      if (commandLine.isDebug) {
        it.add("--debug")
      }
    }
    val errorMessagePrefix = "startup failed"
    try {
      // Runs as the user; any throwable goes to errorResult with a "startup failed: " prefix.
      Processes.forkProcessNoWait(executable, arguments, bin, runAs = RunAsMode.RunAsUser)
    } catch (t: Throwable) {
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    Logger.info("successfully started $executable")
    return true
  }

}
