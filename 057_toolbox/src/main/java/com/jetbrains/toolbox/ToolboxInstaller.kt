/*
 * Installs the app into a target directory, manages a startup file under AppPaths.baseDir, and
 * handles files and URLs, using strings looked up by index from a table built once in the
 * companion object. install first writes a test file to see whether the target is writable and
 * records the result in runAs. When runAs is true it runs three external commands and removes a
 * leftover archive. It then always launches the app and runs a settings command whose arguments
 * depend on runAs. uninstall and applyRunOnStartup both go through setStartupEnabled.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class ToolboxInstaller(commandLine: CommandLine, logFile: File) : AbstractInstaller(commandLine, logFile) {

  override val appName: String
    get() = strings[30]

  /**
   * Later steps branch on runAs. Only the first two commands and the settings command call
   * ErrorReporter.fail on error; the third command, archive removal and app launch just log.
   */
  override fun install(installTarget: String) {
    val parentDir = AppPaths.parentDir
    var runAs = true

    val targetDir = File(installTarget)
    val testFile = FileUtils.resolveFile(targetDir, strings[18])
    try {
      // now verify our access to the target dir and try to create a test file
      testFile.writeText(strings[52])
    } catch (e: Throwable) {
      Logger.c(strings[8] + testFile);
      runAs = false
    }

    // Runs whether or not the write succeeded, so a failed probe may try to delete a file that was
    // never created.
    testFile.delete()

    Logger.a(strings[44] + parentDir + strings[20] + installTarget)


    if (runAs) {
      try {
        Logger.info(strings[7] + installTarget)
        ProcessRunner.instance.executeWithTimeout(File(strings[58]), listOf(strings[46], installTarget))
      } catch (e: Throwable) {
        Logger.c(strings[6] + installTarget + " " + e.message)
        ErrorReporter.fail("")
      }

      try {
        Logger.info(strings[38] + parentDir.absolutePath + strings[56] + installTarget)
        ProcessRunner.instance.executeWithTimeout(File(strings[27]), listOf(strings[50], parentDir.absolutePath, installTarget))
      } catch (e: Throwable) {
        Logger.c(strings[1] + parentDir + strings[56] + installTarget + e.message)
        ErrorReporter.fail("")
      }

      try {
        ProcessRunner.instance.executeWithTimeout(File(strings[19]), listOf(strings[17], strings[33], installTarget))
      } catch (e: Throwable) {
        // we ignore this
        Logger.b(strings[28] + installTarget + strings[5] + e.message)
      }

      try {
        val downloadedArchive = FileUtils.resolveFile(File(installTarget), strings[34])
        if (downloadedArchive.exists()) {
          downloadedArchive.delete()
        }
      } catch (e: Throwable) {
        Logger.a(e)
      }
    }

    try {
      val appFile = AppPaths.findExecutable(strings[9])
      // If findExecutable returns null, a fixed path from the table is launched instead.
      ProcessRunner.instance.executeAs(appFile ?: File(strings[48]), listOf(installTarget))
    } catch (e: Throwable) {
      Logger.c(strings[51] + e.message)
    }

    // The argument order is fixed. The first entry is chosen by runAs, then a constant, then the
    // current setting as text. A fourth entry is appended only when stateStore is enabled.
    val settingsData: MutableList<String> = mutableListOf(if (runAs) strings[21] else strings[45], strings[36], Settings.instance.currentValue().toString())
    if (stateStore.isEnabled()) {
      settingsData.add(strings[53])
    }

    try {
      ProcessRunner.instance.executeAs(FileUtils.resolveFile(FileUtils.resolveFile(FileUtils.resolveFile(targetDir, strings[31]), strings[47]), strings[59]), settingsData)
    } catch (e: Throwable) {
      Logger.c(strings[61])
      ErrorReporter.fail("")
    }

    // The failure for a non-writable target is reported only after the launch and settings steps
    // have already been attempted.
    if (!runAs) {
      ErrorReporter.fail(strings[54] + installTarget)
    }
  }

  override fun uninstall() {
    setStartupEnabled(false)
  }

  /**
   * When stateStore is managed, the startup file is left as it is. uninstall skips this check by
   * calling setStartupEnabled directly.
   */
  override fun applyRunOnStartup(runOnStartup: Boolean) {
    if (!stateStore.isManaged()) {
      setStartupEnabled(runOnStartup)
    }
  }

  /**
   * Enabling creates the directory chain and overwrites the file with fresh content each time.
   * Disabling deletes only the file and leaves the directories.
   */
  override fun setStartupEnabled(enabled: Boolean) {
    val systemd = AppPaths.baseDir
    val userUnitFile = FileUtils.resolveFile(FileUtils.resolveFile(systemd, strings[14]), strings[23])
    val serviceFile = FileUtils.resolveFile(userUnitFile, strings[29])
    if (enabled) {
      userUnitFile.mkdirs()
      Logger.info(strings[55] + serviceFile)

      // The content joins constant pieces with the runtime dir and two files resolved under
      // TempDirectory.location.
      val serviceContent =
        strings[3] + AppPaths.runtimeDir + strings[26] + FileUtils.resolveFile(TempDirectory.location, strings[37]) +
          strings[32] + FileUtils.resolveFile(TempDirectory.location, strings[42]) + strings[2]
      serviceFile.writeText(serviceContent)
    } else {
      Logger.info(strings[41] + serviceFile)
      serviceFile.delete()
    }
  }

  override fun setInstalledPath(filename: String) {
    // The filename is closed with a double quote and sent as one argument next to a fixed flag.
    runScript(strings[35] + filename + '"')
  }

  override fun handleFile(filename: String) {
    urlValidator.openWith(strings[4], strings[49], filename)
  }

  override fun handleUrl(url: String) {
    // A true result from tryOpen means the URL was handled, so the base handling is skipped.
    if (urlValidator.tryOpen(strings[13], url)) {
      return
    }
    Logger.info(strings[25] + url + strings[24])
    super.handleUrl(url)
  }

  override fun createSettingsPage(channelSettings: ChannelSettings, settingsManager: SettingsManager): Channel {
    return AppInstaller(FileUtils.resolveFile(FileUtils.resolveFile(AppPaths.baseDir, strings[57]), strings[60]), channelSettings, settingsManager)
  }

  private fun runScript(args: String) {
    ProcessRunner.instance.executeAs(File(strings[11]), listOf(strings[39], args))
  }

  companion object {
    // string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeTable()

    // the table is stored in two segments: the first keyed with 103, the second with 90
    @Suppress("UNCHECKED_CAST")
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(62)
      var count = 0
      var data = ""
      var length = "".length
      var chunk = 3
      var pos = -1
      var key = 103
      var lastSegment = false
      while (true) {
        pos++
        table[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          // The char right after each entry holds the length of the next entry, so the loop jumps
          // over that length char and reads that many chars.
          chunk = data[pos].code
          continue
        }
        if (lastSegment) {
          break
        }
        data = ""
        length = "".length
        chunk = 17
        pos = -1
        key = 90
        lastSegment = true
      }
      return table as Array<String>
    }

    /**
     * A one-char value gets an extra XOR with 0x4b before decode applies its own masks.
     */
    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4b).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask that cycles every 7 positions. For example, index 8
     * gives 8 % 7 = 1, mask 105, and with key 103 the char is XORed with 103 xor 105 = 14. intern
     * makes equal results share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 9
          1 -> 105
          2 -> 8
          3 -> 69
          4 -> 98
          5 -> 5
          else -> 75
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
