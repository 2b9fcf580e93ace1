/*
 * Replaces an installed application with a new copy and manages its startup entry, CLI file, file
 * and URL handlers and display name. All literal text comes from a table that is decoded once when
 * the class loads and indexed by position. installTo copies installPath to a sibling backup,
 * deletes the target, renames the backup into place, then calls installBinary. The realInstallFile
 * getter resolves its path again on every access. All instances share one companion
 * startupManager.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * installPath is read from the environment variable named by strings[30], falling back to the
 * application directory's absolute path when that variable is unset.
 */
class ToolboxUpdateInstaller(commandLine: LaunchArguments, logFile: File, private val installPath: String = System.getenv(strings[30]) ?: ToolboxPaths.getAppDir().absolutePath) : DesktopEntryIntegrationBase(commandLine, logFile) {
  companion object {
    val startupManager: ToolboxBootstrap = ToolboxBootstrap()

    /**
     * Built during companion initialisation, so every strings[n] lookup below depends on
     * decodeTable producing entries in this exact order.
     */
    private val strings: Array<String> = decodeTable()

    // The table is stored as packed, masked segments; each entry is preceded by its length.
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(41)
      var count = 0
      val segments = arrayOf(
        Triple("", '\u001c', 105),
        Triple("", '\u0011', 103)
      )
      for ((packed, firstLength, key) in segments) {
        var chunkLength = firstLength.code
        var index = -1
        while (true) {
          index++
          table[count++] = unmask(key, prepare(packed.substring(index, index + chunkLength)))
          index += chunkLength
          if (index >= packed.length) break
          chunkLength = packed[index].code
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      // Single-character chunks get an extra xor with 0x5a before the positional unmasking.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5a).toChar()
      }
      return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Positions 5 and 6 share 90, so the mask repeats every seven chars. With key 105 at
        // position 8, mix is 31 and each char is xored with 105 xor 31 = 118.
        val mix = when (index % 7) {
          0 -> 49
          1 -> 31
          2 -> 32
          3 -> 35
          4 -> 16
          5 -> 90
          else -> 90
        }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }

  override fun installTo(targetPath: String) {
    var success = true
    val realApplicationPath = realInstallFile
    // Reading realInstallFile here resolves the path on the filesystem; the later call at
    // installBinary resolves it again.
    realApplicationPath.mkdir()
    var targetApp = targetPath
    if (targetApp.isEmpty()) {
      val installLocation = FileCopier.resolveChild(realApplicationPath, ToolboxPaths.getAppDir().name)
      targetApp = installLocation.absolutePath
    }
    else {
      // wait a bounded time while the target is still in use
      var remainingWait = 3000
      // Each poll sleeps one second but subtracts 500, so there are at most six polls and about
      // six seconds of waiting.
      while (remainingWait > 0 && ScriptRunner.isRunning(listOf(targetApp))) {
        Thread.sleep(1000L)
        remainingWait -= 500
      }
    }
    Logger.info(strings[32] + targetApp)
    val backup = targetApp + strings[12]
    try {
      val source = File(installPath)
      val backupTarget = File(backup)
      // The new copy goes next to the target first, so a failed copy leaves the existing target
      // untouched.
      source.copyTo(backupTarget, true)
    }
    catch (e: Throwable) {
      Logger.c(strings[34] + installPath + strings[17] + backup)
      success = false
    }
    val targetFile = File(targetApp)
    if (success && targetFile.exists()) {
      success = targetFile.delete()
      if (!success) {
        Logger.c(strings[39] + targetApp)
      }
    }
    if (success) {
      success = File(backup).renameTo(targetFile)
      if (!success) {
        Logger.c(strings[33] + backup + strings[37] + targetApp)
      }
    }
    // Runs whether or not the steps above succeeded.
    targetFile.setExecutable(true)
    installBinary(realInstallFile, success)
    if (!success) {
      fatalError(strings[0])
    }
  }

  override fun cleanup() {
    val cliFile = FileCopier.resolveChild(ToolboxPaths.getBinDir(), strings[5])
    // Startup is disabled before the CLI file is removed from the bin directory.
    applyStartup(false)
    cliFile.delete()
  }

  override fun setRunOnStartup(enable: Boolean) {
    if (state.c()) return
    // This is a plain string-prefix test against the resolved install location. Only matching
    // paths reach ensureBootstrap and the superclass; otherwise this call ends in a
    // ToolboxException.
    if (!installPath.startsWith(realInstallFile.absolutePath)) {
      Logger.info(strings[23])
      setRunOnStartup(state.g())
      throw ToolboxException(strings[38])
    }
    startupManager.ensureBootstrap()
    super.setRunOnStartup(enable)
  }

  private val realInstallFile: File
    get() {
      val logDir = ToolboxPaths.getLogDir()
      val defaultFile = FileCopier.resolveChild(logDir, strings[18])
      try {
        // toRealPath follows links and throws if the file is missing. Any failure is logged and
        // the unresolved child of the log directory is returned instead.
        val realFile = defaultFile.toPath().toRealPath().toFile()
        Logger.info(strings[19] + realFile)
        return realFile
      }
      catch (e: Throwable) {
        Logger.info(strings[13] + e.message)
      }
      return defaultFile
    }

  override fun applyStartup(enable: Boolean) {
    if (enable) {
      val startupDir = FileCopier.resolveChild(ToolboxPaths.getUpdateDir(), strings[21])
      if (!startupDir.exists()) {
        startupDir.mkdir()
      }
      startupManager.setUpEnvironment(startupDir, true)
    }
    else {
      // Disabling deletes a nested path built from different entries than the one enabling
      // creates. File.delete removes only a file or an empty directory.
      val startupDir = FileCopier.resolveChild(FileCopier.resolveChild(ToolboxPaths.getUpdateDir(), strings[36]), strings[11])
      startupDir.delete()
    }
  }

  /**
   * Runs the first available tool on the file itself, otherwise the second one on its parent directory.
   */
  override fun registerFile(filePath: String) {
    val primaryTool = ToolboxPaths.findExecutable(strings[2])
    if (primaryTool != null) {
      ScriptRunner.executeAs(primaryTool, listOf(filePath), null, mode = ExecutionMode.RunAsUser)
      return
    }
    val fallbackTool = ToolboxPaths.findExecutable(strings[35])
    if (fallbackTool != null) {
      ScriptRunner.executeAs(fallbackTool, listOf(File(filePath).parent), null, mode = ExecutionMode.RunAsUser)
    }
  }

  /**
   * Tries the platform-specific openers first, then falls back to the default action.
   */
  override fun openUrl(url: String) {
    if (urlOpener.tryOpen(strings[7], url)) return
    // The second opener is tried only when the path reported by the environment contains
    // strings[3], ignoring case.
    if (PlatformEnvironment.instance.getEnvPathA().contains(strings[3], true) && urlOpener.tryOpen(strings[1], url)) return
    Logger.info(strings[15] + url + strings[4])
    super.openUrl(url)
  }

  override val name: String
    get() {
      val executable = ToolboxPaths.findExecutable(strings[8])
      // The first name is chosen only when the lookup finds an existing regular file.
      if (executable != null && executable.isFile && executable.exists()) {
        return strings[9]
      }
      return strings[10]
    }

  override fun createInstallJob(settings: SettingsRepository, settingsManager: SettingsManager): InstallJob {
    return InstallJob(ToolboxPaths.getBinDir().path, settings)
  }
}
