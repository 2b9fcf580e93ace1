/*
 * Carries out the Windows side of the Toolbox integration: replacing the installed binary,
 * handling shortcuts, the URL scheme, registry keys and startup registration, revealing files and
 * opening URLs. installTo drives replaceBinary, which stages a copy of the install directory,
 * moves the current binary aside, swaps the copy in and deletes the backup, raising each failed
 * step through ErrorReporter. Platform calls go through the shared Encoder instance, and fixed
 * messages and names come from a companion string table built the same way as in
 * IntegrationFactory.
 */
package com.jetbrains.toolbox

import java.io.File

import org.tinylog.kotlin.Logger

class WindowsIntegration(commandLine: LaunchArguments, logFile: File) : ToolboxIntegration(
  commandLine,
  logFile
) {

  override fun installTo(installTarget: String) {
    // A failure inside replaceBinary is logged and turned into false, so installBinary still runs
    // with the outcome before the wrapped error is raised.
    val success = try {
      replaceBinary(getInstallFile())
      true
    } catch (e: Throwable) {
      Logger.error(e, strings[38] + e.message)
      false
    }
    installBinary(getInstallFile(), success)
    if (!success) {
      ErrorReporter.throwWrapped(strings[16])
    }
  }

  private fun getInstallFile() = FileCopier.resolveChild(AppHolder.getLogDir(), strings[8])

  override fun cleanup() {
    Encoder.instance.deleteDefaultShortcut()
    Encoder.instance.unregisterExecutablePath()
    Encoder.instance.unregisterUrlScheme(strings[40])
    Encoder.instance.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[3])
    Encoder.instance.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[21])
  }

  override fun setRunOnStartup(runOnStartup: Boolean) {
    // A read-only state skips the shortcut, URL scheme and startup changes entirely.
    if (getState().isReadOnly()) {
      return
    }
    Encoder.instance.createDesktopShortcut()
    Encoder.instance.registerUrlScheme(strings[26], AppEnvironment.instance.getDataDir())
    applyStartup(runOnStartup)
  }

  override fun applyStartup(enabled: Boolean) {
    val c = 0
    val isFRELaunch = BuildFlags.getMask()
    if (enabled) {
      Encoder.instance.registerExecutablePath()
      // The method returns right after registering only when the mask is nonzero; every other
      // path, including enabled with a zero mask, reaches the unregister call.
      if (isFRELaunch != c) return
    }
    Encoder.instance.unregisterExecutablePath()
  }

  override fun revealInExplorer(filename: String) {
    val finalCheck = AppHolder.findExecutable(strings[28])
    // Nothing is revealed when the executable looked up by name cannot be found.
    if (finalCheck == null) {
      Logger.b(strings[18])
      return
    }
    val input = File(filename).getCanonicalPath()
    Encoder.instance.revealInExplorer(input)
  }

  override fun openUrl(url: String) {
    // When launchExecutable finds the named executable, the URL is passed to it after a prefix and
    // followed by a closing quote; otherwise the base class opens it.
    if (urlOpener.launchExecutable(strings[2], strings[0], strings[12] + url + '\"')) {
      return
    }
    Logger.info(strings[29] + url + strings[11])
    super.openUrl(url)
  }

  override fun getName2(): String {
    return strings[41]
  }

  override fun createInstallJob(
    channelSettings: SettingsRepository,
    settingsManager: SettingsManager
  ): CachingChannel {
    return SymlinkCleaner(strings[22], channelSettings)
  }

  /**
   * Replaces [bin] with a copy staged next to it, putting the previous file back if the swap fails.
   */
  private fun replaceBinary(bin: File): Boolean {
    val c = 0
    val isFRELaunch = BuildFlags.getMask()

    val binaryPath = bin.absolutePath
    val isTemporary = isFRELaunch
    Logger.info(strings[20] + AppHolder.getInstallDir() + strings[14] + binaryPath)
    val tmpLocation = File(binaryPath + strings[39])
    val oldLocation = File(binaryPath + strings[17])
    // A backup left over from an earlier run is removed first, because the current binary is later
    // moved to this same path.
    if (oldLocation.exists()) {
      Logger.info(strings[37] + oldLocation.absolutePath + strings[19])
      val cleanupStep = strings[7]
      try {
        FileCopier.deleteRecursively(oldLocation)
      } catch (t: Throwable) {
        ErrorReporter.throwWrapped(cleanupStep + strings[42] + t.message, t)
      }
    }

    val prepareStep = strings[10]
    try {
      // Creating the backup path and then deleting it makes any failure to create or remove
      // something there show up as this step's error before copying starts.
      oldLocation.mkdirs()
      FileCopier.deleteRecursively(oldLocation)
    } catch (t: Throwable) {
      ErrorReporter.throwWrapped(prepareStep + strings[33] + t.message, t)
    }

    if (tmpLocation.exists()) {
      Logger.info(strings[5] + tmpLocation.absolutePath + strings[13])
      val tmpStep = strings[10]
      try {
        FileCopier.deleteRecursively(tmpLocation)
      } catch (t: Throwable) {
        ErrorReporter.throwWrapped(tmpStep + strings[33] + t.message, t)
      }
    }

    val copyStep = strings[10]
    try {
      FileCopier.copyRecursively(AppHolder.getInstallDir(), tmpLocation)
    } catch (t: Throwable) {
      ErrorReporter.throwWrapped(copyStep + strings[33] + t.message, t)
    }

    if (bin.exists()) {
      var renameSuccess = false
      var attempts = c
      // While the mask is nonzero, up to six move attempts run with a 1 ms sleep after each
      // failure; with a zero mask the loop stops after the first attempt.
      while (attempts <= 5) {
        try {
          FileCopier.moveFile(bin, oldLocation)
          renameSuccess = true
          break
        } catch (t: Throwable) {
          Thread.sleep(1)
        }
        attempts += 1
        if (isTemporary == c) {
          break
        }
      }
      if (!renameSuccess) {
        ErrorReporter.throwWrapped(
          strings[23] + bin.absolutePath + strings[4] + oldLocation.absolutePath + strings[31]
        )
      }
    }

    try {
      FileCopier.moveFile(tmpLocation, bin)
    } catch (t: Throwable) {
      // If the staged copy cannot be moved in, the previous binary is moved back to bin before the
      // error is raised.
      FileCopier.moveFile(oldLocation, bin)
      ErrorReporter.throwWrapped(
        strings[1] + tmpLocation.absolutePath + strings[4] + bin.absolutePath + strings[36]
      )
    }

    // This point is reached only after the swap has succeeded, so the backup is no longer needed.
    FileCopier.deleteRecursively(oldLocation)

    Logger.info(strings[35] + bin + strings[24])
    return true
  }

  companion object {

    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(43)
      var count = 0
      // each packed segment holds its entries back to back, every entry after the first prefixed by its length
      for ((packed, firstLength, key) in listOf(Triple("", 2, 48), Triple("", 8, 3))) {
        var length = firstLength
        var start = 0
        while (true) {
          // With a first length of 2, the first entry is chars 0 and 1, and the char at index 2
          // holds the length of the next entry.
          decoded[count++] = decode(key, unmask(packed.substring(start, start + length)))
          start += length
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mix = when (i % 7) {
          0 -> 12
          1 -> 10
          2 -> 93
          3 -> 60
          4 -> 4
          5 -> 92
          else -> 40
        }
        chars[i] = (chars[i].code xor (key xor mix)).toChar()
      }
      return String(chars).intern()
    }
  }
}
