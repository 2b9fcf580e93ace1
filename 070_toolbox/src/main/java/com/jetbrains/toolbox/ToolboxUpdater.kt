/*
 * Installs, relocates and uninstalls the launcher, and manages its start-up registration, path
 * registration and URL opening. installTo copies the binaries from sourcePath beside the target,
 * deletes the old target, renames the copy into place, then hands the result to runInstaller.
 * applyRunOnStartup calls installTo when the current binaries are not under the launcher's real
 * location, and otherwise initializes and delegates. Every path fragment and log message comes
 * from STRINGS, which the companion decodes once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Updates and manages the installation of the app itself.
 *
 * @param commandLine command line of the current launch
 * @param logFile a path to a log file of the app
 * @param sourcePath optional parameter for path to the app binaries
 */
class ToolboxUpdater(
  commandLine: ChannelConfig,
  logFile: File,
  private val sourcePath: String = System.getenv(STRINGS[15])
                                   ?: DefaultDirs.instance.binariesDir.absolutePath
) :
  LauncherInstaller(commandLine, logFile) {

  /**
   * Waits for a running target to exit, copies sourcePath into a sibling folder, swaps it in for
   * the target and calls runInstaller before failing. A failed step skips every later step except
   * setExecutable and runInstaller.
   */
  override fun installTo(installTarget: String) {
    val launcherPath = resolveRealFile()
    launcherPath.mkdir()
    val finalInstallTarget = if (installTarget.isNotEmpty()) {
      // Each pass sleeps 1000 ms but subtracts only 500, so the wait lasts up to six passes, about
      // 6 seconds.
      var timeout = 3000

      // wait while the target is still reported as running
      while (timeout > 0 && ProcessRunner.isRunning(listOf(installTarget))) {
        Thread.sleep(1000)
        timeout -= 500
      }

      installTarget
    }
    else {
      // An empty target means the binaries folder's name resolved under the launcher's real
      // location.
      FileUtils.resolveFile(launcherPath, DefaultDirs.instance.binariesDir.name).absolutePath
    }
    Logger.info("${STRINGS[40]}$finalInstallTarget")
    val destination = "$finalInstallTarget${STRINGS[24]}"
    var success = true
    try {
      val obsoleteUpdateFolder = File(sourcePath)
      obsoleteUpdateFolder.copyRecursively(File(destination), overwrite = true)
    }
    catch (t: Throwable) {
      Logger.c("${STRINGS[32]}$sourcePath${STRINGS[29]}$destination")
      success = false
    }

    // The copy must succeed before the old target is deleted, and the delete must succeed before
    // the rename, or the target could be left missing.
    val obsoleteFolder = File(finalInstallTarget)
    if (success && obsoleteFolder.exists()) {
      success = obsoleteFolder.delete()
      if (success.not()) {
        Logger.c("${STRINGS[30]}$finalInstallTarget")
      }
    }

    if (success) {
      success = File(destination).renameTo(obsoleteFolder)
      if (success.not()) {
        Logger.c("${STRINGS[27]}$destination${STRINGS[12]}$finalInstallTarget")
      }
    }
    obsoleteFolder.setExecutable(true)

    // This runs even after a failure and receives the flag, so it is reached before failWithAll.
    runInstaller(resolveRealFile(), success)

    if (!success) {
      Failures.failWithAll(STRINGS[37])
    }
  }

  override fun uninstall() {
    val installationDir = FileUtils.resolveFile(DefaultDirs.instance.toolsDir, STRINGS[19])
    setRunOnStartup(false)
    installationDir.delete()
  }

  /**
   * With relocation disabled this does nothing. Otherwise, binaries outside the real location are
   * reinstalled and the exception stops this launch.
   */
  override fun applyRunOnStartup(runOnStartup: Boolean) {
    // check that we are running from the right place
    if (!settingsStore.isRelocationDisabled()) {
      with(resolveRealFile().absolutePath) {
        if (!sourcePath.startsWith(this)) {
          Logger.info(STRINGS[5])
          installTo(settingsStore.installTarget())
          throw ToolboxException(STRINGS[28])
        }

        initialize()
        super.applyRunOnStartup(runOnStartup)
      }
    }
  }

  /**
   * This follows links to the real path. If that fails, for example because the path is missing,
   * it logs the error and returns the unresolved file.
   */
  private fun resolveRealFile(): File {
    val file = FileUtils.resolveFile(DefaultDirs.instance.localDataDir, STRINGS[18])
    return try {
      val real = file.toPath().toRealPath().toFile()
      Logger.info("${STRINGS[10]}$real")
      real
    }
    catch (throwable: Throwable) {
      Logger.info("${STRINGS[8]}${throwable.message}")
      file
    }
  }

  /**
   * Enabling and disabling use different entries under installDir, so disabling deletes a file,
   * not the folder created here.
   */
  override fun setRunOnStartup(enabled: Boolean) {
    if (enabled) {
      val startupFolder = FileUtils.resolveFile(DefaultDirs.instance.installDir, STRINGS[1])
      if (!startupFolder.exists()) {
        startupFolder.mkdir()
      }

      setUpEnvironment(startupFolder, true)
    }
    else {
      FileUtils.resolveFile(
        FileUtils.resolveFile(DefaultDirs.instance.installDir, STRINGS[31]),
        STRINGS[38]
      ).delete()
    }
  }

  /**
   * If neither executable is found, nothing is registered.
   */
  override fun registerPath(filename: String) {
    // the first tool gets the file itself, the fallback gets its folder
    val primaryTool = DefaultDirs.instance.findExecutable(STRINGS[7])
    if (primaryTool != null) {
      ProcessRunner.runAsUser(primaryTool, listOf(filename), null, mode = RunMode.RunAsUser)
      return
    }

    DefaultDirs.instance.findExecutable(STRINGS[16])
      ?.let {
        ProcessRunner.runAsUser(it, listOf(File(filename).parent), null, mode = RunMode.RunAsUser)
      }
  }

  override fun openUrl(url: String) {
    if (LauncherInstaller.openIfMatches(STRINGS[0], url)) {
      return
    }

    // The second matcher is tried only when the user home contains the substring, ignoring case.
    if (SystemEnvironment.userHome.contains(STRINGS[23], true) && LauncherInstaller.openIfMatches(
        STRINGS[3], url
      )
    ) {
      return
    }
    Logger.info("${STRINGS[17]}$url${STRINGS[13]}")
    super.openUrl(url)
  }

  companion object : ToolboxBootstrap() {
    private val STRINGS: Array<String> = decodeStrings()

    // string table packed as two blocks of length-prefixed encrypted entries
    private fun decodeStrings(): Array<String> {
      // The table holds 41 slots, and the unchecked cast below relies on both blocks filling all
      // of them.
      val strings = arrayOfNulls<String>(41)
      var count = 0
      // Each block gives its packed text, the first entry's length and a key. Every later entry is
      // preceded by one char whose code is its length.
      for ((packed, firstLength, key) in listOf(Triple("", 8, 84), Triple("", 13, 109))) {
        var length = firstLength
        var index = -1
        do {
          // The index starts at -1 so that this increment reaches 0 first and later skips the
          // length char.
          index++
          strings[count++] = decode(key, toChars(packed.substring(index, index + length)))
          index += length
          if (index < packed.length) {
            length = packed[index].code
          }
        } while (index < packed.length)
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      // A single-char entry gets an extra xor with 0x47 before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x47).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles with period 7 over char positions and is xored with the key.
        val mask = when (i % 7) {
          0 -> 8
          1 -> 39
          2 -> 103
          3 -> 120
          4 -> 1
          5 -> 107
          else -> 71
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning returns the canonical instance, so identical decoded entries share one object.
      return String(chars).intern()
    }
  }

  override fun getApplicationName(): String {
    val tool = DefaultDirs.instance.findExecutable(STRINGS[4])
    if (tool != null) {
      if (tool.isFile && tool.exists()) {
        return STRINGS[25]
      }
    }
    return STRINGS[6]
  }

  /**
   * The manager argument is not used.
   */
  override fun createController(v: ChannelSettings, manager: SettingsManager): DesktopEntryChannel {
    return DesktopEntryChannel(DefaultDirs.instance.toolsDir.path, v)
  }
}
