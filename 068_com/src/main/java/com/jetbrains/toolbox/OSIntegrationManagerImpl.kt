/*
 * Provides the shared, platform-neutral part of OS integration, while subclasses chosen in the
 * companion's create supply install, uninstall, autorun, file opening and activation handling. At
 * startup, performStartupTasks runs uninstall mode, install mode or normal integration, and its
 * boolean result tells the caller whether to exit. Other members open URLs and paths through
 * forked system executables, scan directories for old configuration folders using patterns that
 * end in an asterisk, relaunch the product binary and wrap the system clipboard. All log text,
 * file names and command arguments come from string tables that decodeTable rebuilds once when the
 * companion initialises.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.settings.SelfSettings
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.util.regex.Pattern
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import kotlin.io.deleteRecursively

/**
 * Decodes a packed string table. Each segment is a run of length-prefixed chunks,
 * every chunk XOR-masked with the segment key and a per-position key.
 */
private fun decodeTable(
  size: Int,
  singleCharMask: Int,
  positionKeys: IntArray,
  segments: List<Triple<String, Int, Int>>,
): Array<String> {
  // Chunks fill the table in order through next, across all segments, so more chunks than size
  // throws an index error.
  val table = arrayOfNulls<String>(size)
  var next = 0
  for ((blob, firstLength, segmentKey) in segments) {
    var length = firstLength
    var start = 0
    while (true) {
      val chars = blob.substring(start, start + length).toCharArray()
      // A one-character chunk gets an extra XOR with singleCharMask before the shared masking
      // below.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The position key cycles every seven characters; for example, the character at index 9 is
        // masked with segmentKey xor positionKeys[2].
        chars[i] = (chars[i].code xor (segmentKey xor positionKeys[i % 7])).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      table[next++] = String(chars).intern()
      start += length
      // When the cursor reaches the blob's end the segment is done; otherwise the next character
      // is read as the following chunk's length and then skipped by start++.
      if (start >= blob.length) {
        break
      }
      length = blob[start].code
      start++
    }
  }
  @Suppress("UNCHECKED_CAST")
  return table as Array<String>
}

/**
 * Subclasses supply the platform-specific abstract members, and create in the companion picks
 * which subclass is built.
 */
abstract class OSIntegrationManagerImpl(
  protected val commandLine: CommandLine,
  private val logFile: File,
) : OSIntegrationManager {

  abstract fun install(installTarget: String)

  abstract fun uninstall()

  /**
   * Snapshot builds and debug command lines return here without touching autorun.
   */
  open fun ensureOSIntegration(runOnStartup: Boolean) {
    if (Build.isSNAPSHOT || commandLine.isDebug) {
      return
    }

    ensureAutorun(runOnStartup)
  }

  abstract fun ensureAutorun(enabled: Boolean)


  abstract fun openFile(filename: String)

  /**
   * Editing a file reuses openUrl, so files go through the same executable fallbacks as URLs.
   */
  override fun editFile(filename: String) = openUrl(filename)

  override fun openEventLog(eventLogPath: String) = openPath(eventLogPath)

  /**
   * Executables are tried in order, and the first one found on the path wins, because
   * tryRunSystemExecutable returns true once the process is forked, whatever the child then does;
   * the error is logged only when none is found.
   */
  override fun openUrl(url: String) {
    for (executable in listOf(strings[44], strings[34], strings[47])) {
      if (tryRunSystemExecutable(executable, url)) {
        return
      }
    }
    Logger.error(strings[48] + url)
  }

  abstract fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks

  /**
   * Exceptions from the subclass openFile are logged here and never rethrown.
   */
  open fun openLogFile() {
    try {
      openFile(logFile.absolutePath)
    } catch (ex: Throwable) {
      Logger.error(ex, strings[10] + ex.message)
    }
  }

  /**
   * The asterisk must be the last character, so a pattern without one, where lastIndexOf gives -1,
   * is rejected; for example "/opt/cfg/App*" yields directory "/opt/cfg" and a regex of the quoted
   * "App" plus a suffix from the table.
   */
  private fun processPattern(pattern: String): Pair<File, Regex>? {
    if (pattern.lastIndexOf('*') != pattern.length - 1) {
      Logger.debug(strings[21] + pattern)
      return null
    }
    val patternWithoutAsterisk = pattern.substring(0, pattern.length - 1)
    val filePath = File(patternWithoutAsterisk).toPath()

    // A bare name such as "App*" has a file name but no parent, so it is rejected below.
    val baseName = filePath.fileName?.toString()
    if (baseName == null) {
      Logger.debug(strings[31] + pattern + strings[26])
      return null
    }

    val directory = filePath.parent?.toString()
    if (directory == null) {
      Logger.debug(strings[52] + pattern + strings[13])
      return null
    }

    // Failures in expansion or regex building drop the pattern instead of propagating.
    try {
      @Suppress("NAME_SHADOWING")
      val directory = expandEnvironmentVariables(directory)
      val basePattern = Pattern.quote(baseName) + strings[0]
      return File(directory) to basePattern.toRegex()
    } catch (ex: Exception) {
      Logger.debug(strings[52] + pattern, ex)
      return null
    }
  }

  /**
   * For each old configuration directory, two candidate recent-projects files are joined under it,
   * and only those that exist on disk are returned.
   */
  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    val userHome = StandardPaths.home

    val newPrefix = "" + config.directory
    val oldPrefix = "$userHome${File.separator}$newPrefix"

    val newRecentProjectsFilename = config.recentProjectsFilename

    // The home-based prefix joins the caller's patterns and passes through the same
    // trailing-asterisk check in processPattern.
    val oldPaths = getOldPaths(patterns + oldPrefix)

    val oldConfigPaths = oldPaths.flatMap {
      val (_, oldConfigDir) = it
      listOf(
        oldConfigDir / strings[2] / strings[9] / newRecentProjectsFilename,
        oldConfigDir / strings[3] / newRecentProjectsFilename
      ).map { file -> file.absolutePath }
    }

    return oldConfigPaths.filter { old -> File(old).exists() }
  }

  /**
   * Each usable pattern lists the subdirectories of an existing, readable directory; a name must
   * match the regex in full, and capture group 1 is paired with that directory, while missing
   * groups, a null listFiles or unreadable roots contribute nothing.
   */
  override fun getOldPaths(patterns: List<String>): List<Pair<String, File>> {
    val oldPaths = patterns.flatMap {
      val directoryAndPattern = processPattern(it) ?: return@flatMap emptyList()
      val (rootDirectory, pattern) = directoryAndPattern
      val validDirectory = rootDirectory.takeIf { dir -> dir.exists() && dir.isDirectory && dir.canRead() }
      validDirectory?.listFiles()?.filter { f -> f.isDirectory }?.mapNotNull { configDir ->
        (pattern.matchEntire(configDir.name)?.groups?.get(1)?.value?.to(configDir))
      } ?: emptyList()
    }
    return oldPaths
  }

  /**
   * Returns true only when the file exists and openFile did not throw.
   */
  open fun locateToolLogFile(logsDirectoryPath: File, logFileName: String): Boolean {
    val logsFile = logsDirectoryPath / logFileName
    if (!logsFile.exists()) {
      return false
    }
    return try {
      openFile(logsFile.absolutePath)
      true
    } catch (ex: Throwable) {
      Logger.error(ex, ex.message ?: strings[36] + logsFile.absolutePath)
      false
    }
  }


  /**
   * Environment variables are expanded before opening, and any failure is only logged.
   */
  open fun openPath(path: String) {
    try {
      openFile(expandEnvironmentVariables(path))
    } catch (ex: Throwable) {
      Logger.error(ex, strings[6] + ex.message)
    }
  }

  /**
   * Thrown from ensureOSIntegration to ask for an exit; performStartupTasks catches it and returns
   * true.
   */
  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  /**
   * returning true means an exit after this method is desired
   */
  fun performStartupTasks(settingsManager: SettingsManager): Boolean {
    /**
     * Uninstall mode is checked before install mode, and both return true, so normal integration
     * runs only when neither is set; an install failure still returns true after switching
     * auto-update off.
     */
    if (commandLine.isUninstallMode) {
      Logger.info(strings[39])
      uninstall()
      openUrl(strings[53])

      return true
    }

    if (commandLine.isInstallMode) {
      if (commandLine.waitForPid > 0 && OS.isWindows) {
        Logger.info(strings[16])
        Thread.sleep(5)
      }

      val installTarget = commandLine.installTarget
      Logger.info(strings[22] + installTarget + strings[42])

      try {
        install(installTarget)
      } catch (ex: Throwable) {
        val message = ex.message
        Logger.error(strings[38] + message)

        // on error, just disable auto-update
        settingsManager.getSettings().update { settings: SelfSettings ->
          val updateSettings = settings.copy(update = settings.update.copy(autoUpdate = false)) as SelfSettings
          updateSettings
        }
      }
      return true
    }

    /**
     * The autostart setting is read at call time; only ExitAfterStartupTaskPerformedException is
     * caught here, and other exceptions propagate.
     */
    try {
      ensureOSIntegration(settingsManager.getSettings().value.autostart)
    } catch (ex: ExitAfterStartupTaskPerformedException) {
      Logger.info(ex.message)
      return true
    }

    /**
     * Integrate-into-system mode asks for an exit only after the integration above has run.
     */
    if (commandLine.isIntegrateIntoSystem) {
      return true
    }

    return false
  }

  /**
   * Unlike ensureOSIntegration, this applies autorun without the snapshot or debug guard.
   */
  fun onSettingsChange(settingsManager: SettingsManager) {
    ensureAutorun(settingsManager.getSettings().value.autostart)
  }

  /**
   * Log and data deletions are best-effort: failures are warned about or ignored so that the
   * launch still happens.
   */
  fun runProduct(bin: File, isUpdated: Boolean): Boolean {
    try {
      (logsDirectory / strings[4]).delete()
      (logsDirectory / strings[55]).delete()
    } catch (ex: Throwable) {
      Logger.warn(ex, strings[56])
    }

    try {
      (StandardPaths.getAppLocalDataLocationFile() / strings[40]).deleteRecursively()
      (StandardPaths.getAppLocalDataLocationFile() / strings[1]).deleteRecursively()
    } catch (ignore: Throwable) {
    }

    // The child is the executable named like the current application's, located inside bin.
    val runCommand = bin / OS.getApplicationExecutable().name
    Logger.info(strings[19] + runCommand)

    // Arguments are a table flag, this process's PID, then one of two table entries chosen by
    // isUpdated.
    val args = mutableListOf(strings[45], OS.PID.toString(), if (isUpdated) strings[32] else strings[35])
    if (commandLine.isMinimize) {
      args.add(strings[23])
    }
    if (commandLine.isDebug) {
      args.add(strings[46])
    }

    try {
      Processes.forkProcessNoWait(
        runCommand,
        args,
        currentWorkingDirectory = bin,
        runAsMode = Processes.RunAsMode.RunAsUser
      )
    } catch (ex: Throwable) {
      errorResult(strings[5] + strings[7] + ex.message, ex)
    }

    Logger.info(strings[30] + runCommand)

    return true
  }

  /**
   * AWT's getData throws when the clipboard holds no string flavor.
   */
  open fun getFromClipboard(): String {
    return clipboard.getData(DataFlavor.stringFlavor) as String
  }

  open fun setToClipboard(text: String) {
    val contents = StringSelection(text)

    // The selection also acts as its own ClipboardOwner.
    clipboard.setContents(contents, contents)
  }

  /**
   * With lazy, the toolkit is first touched on first clipboard use.
   */
  private val clipboard: Clipboard by lazy { Toolkit.getDefaultToolkit().systemClipboard }

  companion object {
    /**
     * The indices used throughout the class refer to positions in this table.
     */
    private val strings = decodeTable(
      57,
      0x6a,
      intArrayOf(102, 23, 115, 23, 127, 67, 106),
      listOf(Triple("", 9, 102), Triple("", 18, 54))
    )

    private val companionStrings = decodeTable(
      6,
      0x40,
      intArrayOf(48, 71, 9, 115, 86, 16, 64),
      listOf(Triple("", 11, 17), Triple("", 4, 89))
    )

    /**
     * The OS checks run in the order Windows, Linux, Mac, and any other OS fails through error
     * with an IllegalStateException.
     */
    fun create(commandLine: CommandLine, logFile: File): OSIntegrationManagerImpl =
      when {
        OS.isWindows -> OSIntegrationManagerWindows(commandLine, logFile)
        OS.isLinux -> OSIntegrationManagerLinux(commandLine, logFile)
        OS.isMac -> OSIntegrationManagerMac(commandLine, logFile)
        else -> error(companionStrings[3])
      }

    /**
     * Returns false only when the executable cannot be found, and exceptions from forking reach
     * the caller; the child runs in the application directory.
     */
    fun tryRunSystemExecutable(executable: String, vararg args: String): Boolean {
      val file = StandardPaths.findExecutable(executable)
      if (file == null) {
        Logger.error(companionStrings[1] + executable)
        return false
      }
      Processes.forkProcessNoWait(file, args.toList(), StandardPaths.applicationDir)
      return true
    }
  }
}
