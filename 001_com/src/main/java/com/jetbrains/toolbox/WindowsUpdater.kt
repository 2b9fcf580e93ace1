/*
 * Provides the BaseInstaller that createChannel returns when EnvironmentInfo reports Windows, and
 * works through WindowsShell and the registry. Installing replaces the binary at installFile with
 * a fresh copy of InstallPaths.rootDir. replaceBinary keeps the old binary in a side file until
 * the new one is in place, so a failed move can be rolled back. Removal, startup, URL scheme,
 * reveal and URL-opening steps are handled here as well. Log and error text comes from the
 * companion's string table, which is filled once at class load and read by fixed index.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class WindowsUpdater(commandLine: SettingsReader, logFile: File) : BaseInstaller(commandLine, logFile) {
  companion object {
    private val strings: Array<String> = Array(43) { "" }

    // Decodes the encrypted string table from its two blocks.
    init {
      var index = 0
      var block = ""
      var length = block.length
      var chunkLength = 7
      var offset = -1
      var key = 85
      var secondBlock = false
      while (true) {
        offset++
        strings[index++] = decryptString(key, toXorChars(block.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = block[offset].code
          continue
        }
        if (secondBlock) {
          break
        }
        block = ""
        length = block.length
        chunkLength = 29
        offset = -1
        key = 117
        secondBlock = true
      }
    }

    private fun decryptString(i: Int, cs: CharArray): String {
      val i0: Int = i
      val charArray: CharArray = cs
      val length = charArray.size
      var i1 = 0
      while (length > i1) {
        val c = charArray[i1]
        val i2: Int = i0 xor when (i1 % 7) {
          0 -> 31
          1 -> 79
          2 -> 7
          3 -> 11
          4 -> 106
          5 -> 89
          else -> 127
        }
        charArray[i1] = (c.code xor i2).toChar()
        i1++
      }
      return String(charArray).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs: CharArray = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 127).toChar()
      }

      return cs
    }
  }

  private val installFile: File
    get() = utils.resolveFile(InstallPaths.stateDir, strings[15])

  override fun install(installTarget: String) {
    // replaceBinary either returns true or throws, so z is true exactly when no exception escaped.
    val z: Boolean = try {
      this.replaceBinary(this.installFile)
      true
    } catch (throwable: Throwable) {
      Logger.error(throwable, strings[2] + throwable.message)
      false
    }
    // runInstaller runs whether or not the swap worked and is told the outcome, and the failure is
    // reported only afterwards.
    this.runInstaller(this.installFile, z)
    if (!z) {
      ErrorThrower.throwWithCause(strings[10])
    }
  }

  override fun remove() {
    // This removes the shortcut, the startup registry value, a URL scheme registration and two
    // HKCU keys, in that order.
    WindowsShell.deleteToolboxShortcut()
    WindowsShell.removeRegistryValue()
    val windowsShell = WindowsShell
    val str = strings[36]
    windowsShell.unregisterUrlScheme(str)
    val windowsShell2 = WindowsShell
    val hive = RegistryHive.RegistryHive_HKCU
    windowsShell2.deleteRegistryKey(hive, strings[31])
    val windowsShell3 = WindowsShell
    val hive2 = RegistryHive.RegistryHive_HKCU
    windowsShell3.deleteRegistryKey(hive2, strings[23])
  }

  override fun applyStartup(runOnStartup: Boolean) {
    if (settings.isSnapshot) return
    WindowsShell.createToolboxShortcut()
    val windowsShell = WindowsShell
    val str = strings[17]
    val configDir = EnvironmentInfo.configDir
    windowsShell.registerUrlScheme(str, configDir)
    this.setStartupEnabled(runOnStartup)
  }

  override fun setStartupEnabled(enabled: Boolean) {
    if (enabled) {
      WindowsShell.ensureRegistryValue()
    } else {
      WindowsShell.removeRegistryValue()
    }
  }

  override fun revealFile(filename: String) {
    // Without this executable, the reveal is logged and skipped instead of failing.
    if (InstallPaths.findExecutable(strings[34]) == null) {
      Logger.b(strings[20])
      return
    }
    val canonicalPath = File(filename).canonicalPath
    WindowsShell.revealFile(canonicalPath)
  }

  override fun openUrl(url: String) {
    val str = strings[33]
    val str2 = strings[7]
    // The URL is appended to a prefix and closed with a double quote, so the whole thing is passed
    // as one argument.
    val str3 = "${strings[39]}$url\""
    val result = ChannelFactory2.runCommand(str, str2, str3)
    if (result) {
      return
    }

    // This is reached only when the executable was not found, and the base class then opens the
    // URL.
    Logger.info(strings[27] + url + strings[21])
    super.openUrl(url)
  }

  override val displayName: String
    get() = strings[26]

  public override fun createUpdater(
    channelSettings: SettingsStore,
    settingsManager: SettingsManager
  ): FileBackedHandler {
    val str = strings[37]
    return ChannelLinkCleaner(str, channelSettings)
  }

  private fun replaceBinary(bin: File): Boolean {
    val absolutePath: String = bin.absolutePath
    val installationDir = InstallPaths.rootDir
    Logger.info(strings[35] + installationDir + strings[5] + absolutePath)
    // file receives a fresh copy of rootDir and file2 receives the current binary, and both sit
    // next to bin with different suffixes.
    val file = File(absolutePath + strings[8])
    val file2 = File(absolutePath + strings[3])
    if (file2.exists()) {
      Logger.info(strings[4] + file2.absolutePath + strings[32])
      val str2 = strings[42]
      try {
        utils.deleteFile(file2)
      } catch (th: Throwable) {
        ErrorThrower.throwWithCause(str2 + strings[28] + th.message, th)
      }
    }
    val str3 = strings[40]
    try {
      // Creating and then deleting file2 checks that the path can be written and leaves it absent
      // for the move below.
      file2.mkdirs()
      utils.deleteFile(file2)
    } catch (th2: Throwable) {
      val sb = StringBuilder()
      sb.append(str3)
      val str4 = strings[1]
      sb.append(str4)
      sb.append(th2.message)
      ErrorThrower.throwWithCause(sb.toString(), th2)
    }
    if (file.exists()) {
      Logger.info(strings[24] + file.absolutePath + strings[11])
      val str6 = strings[40]
      try {
        utils.deleteFile(file)
      } catch (th3: Throwable) {
        ErrorThrower.throwWithCause(str6 + strings[1] + th3.message, th3)
      }
    }
    val str7 = strings[40]
    try {
      utils.copyRecursive(InstallPaths.rootDir, file)
    } catch (th4: Throwable) {
      ErrorThrower.throwWithCause(str7 + strings[1] + th4.message, th4)
    }
    if (bin.exists()) {
      var z = false
      // The range 0..5 is inclusive, so the move is tried up to six times with a 1 ms pause after
      // each failure.
      for (i in 0..5) {
        try {
          utils.moveFile(bin, file2)
          z = true
          break
        } catch (th5: Throwable) {
          Thread.sleep(1L)
        }
      }
      if (!z) {
        val str9 = strings[14]
        val absolutePath2 = bin.absolutePath
        val str10 = strings[12]
        val absolutePath3: String = file2.absolutePath
        val str11 = strings[13]
        ErrorThrower.throwWithCause(str9 + absolutePath2 + str10 + absolutePath3 + str11)
      }
    }

    try {
      utils.moveFile(file, bin)
    } catch (th6: Throwable) {
      // As a rollback, the previous binary is moved back to bin before the failure is reported.
      utils.moveFile(file2, bin)
      val str12 = strings[29]
      val str13 = strings[30]
      ErrorThrower.throwWithCause(str12 + file.absolutePath + strings[12] + bin.absolutePath + str13)
    }
    // This is reached only after the new binary is in place, so the kept old binary is discarded.
    utils.deleteFile(file2)
    Logger.info(strings[41] + bin + strings[25])
    return true
  }
}
