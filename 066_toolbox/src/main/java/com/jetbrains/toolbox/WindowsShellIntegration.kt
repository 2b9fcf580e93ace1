/*
 * Windows installer: replaces the installed binary, and registers or removes the shortcut, URL
 * scheme, app path and registry keys. It also opens URLs and files through external executables.
 * Messages and names come from a companion-object table that is unpacked once.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class WindowsShellIntegration(executor: CommandLine, logDirectory: File) : ToolboxInstaller(executor, logDirectory) {

  /**
   * Removes the shortcut, app path, URL scheme and then two HKCU keys, in that order.
   */
  override fun doUninstall() {
    Registry.deleteAppShortcut()
    Registry.unregisterAppPath()
    Registry.unregisterUrlScheme(strings[7])
    Registry.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[42])
    Registry.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, strings[32])
  }

  /**
   * The install script runs whether or not the binary swap succeeded, and is told the outcome. The
   * error for a failed swap is raised only after the script has run.
   */
  override fun doInstall(installTarget: String) {
    var binarySuccess = false
    try {
      binarySuccess = replaceBinary(targetFile)
    } catch (e: Throwable) {
      Logger.error(e, strings[14] + e.message)
      binarySuccess = false
    }

    runInstallScript(targetFile, binarySuccess)

    if (!binarySuccess) {
      throwException(strings[25])
    }
  }

  /**
   * Rebuilt from AppContext.dataDir on every read.
   */
  private val targetFile: File
    get() = resolveFile(AppContext.dataDir, strings[24])

  /**
   * When settings.snapshot() is true, nothing is registered and the startup state is left
   * unchanged.
   */
  override fun applyStartupSetting(applyStartupSettings: Boolean) {
    if (settings.snapshot()) return
    Registry.createAppShortcut()
    Registry.registerUrlScheme(strings[13], OsType.appDataDir)

    setStartupEnabled(applyStartupSettings)
  }

  /**
   * Startup is switched by adding or removing the app path registry entry.
   */
  override fun setStartupEnabled(enabled: Boolean) {
    if (enabled) {
      Registry.registerAppPath()
    } else {
      Registry.unregisterAppPath()
    }
  }

  /**
   * If the executable lookup fails, it logs and returns without revealing the file.
   */
  override fun registerFile(filename: String) {
    val explorerPath = AppContext.findExecutable(strings[22])
    if (explorerPath == null) {
      Logger.b(strings[26])
      return
    }

    Registry.revealInExplorer(File(filename).canonicalPath)
  }

  /**
   * The base-class openUrl is used only when runExecutable cannot find its executable.
   */
  override fun openUrl(url: String) {
    if (ShellIntegrationFactory.runExecutable(strings[20], strings[2], strings[29] + url + "\"")) {
      return
    }
    Logger.info(strings[27] + url + strings[33])
    super.openUrl(url)
  }

  override val installerName: String
    get() = strings[35]

  override fun createInstaller(shellSettings: ChannelSettings, settingsManager: SettingsManager): SettingsPage {
    return ChannelSettingsPage(strings[15], shellSettings)
  }

  /**
   * Stages a copy of AppContext.parentDir at binPath plus one suffix and keeps the old binary at
   * binPath plus another. Failures go through throwException, so true is the only value returned.
   */
  private fun replaceBinary(bin: File): Boolean {
    val binPath = bin.absolutePath
    Logger.info(
      strings[8] + AppContext.parentDir + strings[23] + binPath)
    val tmpFolder = strings[31]
    val tempExecutable = File(binPath + strings[0])
    val tempExecutableDir = File(binPath + tmpFolder)
    if (tempExecutableDir.exists()) {
      Logger.info(strings[16] + tempExecutableDir.absolutePath + strings[39])
      try {
        deleteFile(tempExecutableDir)
      } catch (e: Throwable) {
        throwException(strings[6] + strings[41] + e.message, e)
      }

    }
    // The backup path is created and then deleted again, so a failure there is reported before any
    // copy starts.
    try {
      tempExecutableDir.mkdirs()
      deleteFile(tempExecutableDir)
    } catch (e: Throwable) {
      throwException(strings[21] + strings[36] + e.message, e)
    }

    if (tempExecutable.exists()) {
      Logger.info(strings[19] + tempExecutable.absolutePath + strings[17])
      try {
        deleteFile(tempExecutable)
      } catch (e: Throwable) {
        throwException(strings[21] + strings[36] + e.message, e)
      }

    }
    try {
      copyDirectory(AppContext.parentDir, tempExecutable)
    } catch (e: Throwable) {
      throwException(strings[21] + strings[36] + e.message, e)
    }

    // i runs from 0 to 5, giving up to six move attempts with a 1 ms pause after each failure.
    if (bin.exists()) {
      var success = false
      var i = 0
      while (i <= 5) {
        try {
          moveFile(bin, tempExecutableDir)
          success = true
          break
        } catch (e: Throwable) {
          Thread.sleep(1L)
          i++
        }

      }

      if (!success) {
        throwException(strings[37] + bin.absolutePath + strings[4] + tempExecutableDir.absolutePath + strings[12])
      }
    }

    // If the staged copy cannot be moved in, the backup is moved back to bin before the error is
    // raised.
    try {
      moveFile(tempExecutable, bin)
    } catch (e: Throwable) {
      //try to put binary back
      moveFile(tempExecutableDir, bin)
      throwException(strings[28] + tempExecutable.absolutePath + strings[4] + bin.absolutePath + strings[30])
    }

    // The backup is removed only once the new binary is in place.
    deleteFile(tempExecutableDir)
    Logger.info(strings[3] + bin + strings[18])
    return true
  }

  companion object {
    // String constants are kept encoded and unpacked once when the class loads
    private val strings: Array<String> = unpackStrings()

    /**
     * The second unpack continues at the index returned by the first, filling one 43-slot table.
     */
    private fun unpackStrings(): Array<String> {
      val table = arrayOfNulls<String>(43)
      val count = unpack("", 4, 46, table, 0)
      unpack("", 2, 71, table, count)
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    // Each chunk is preceded by a char holding its length, except the first one
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[index++] = decode(key, blob.substring(pos, pos + length))
        pos += length
        if (pos >= blob.length) return index
        length = blob[pos].code
        pos++
      }
    }

    /**
     * This uses the same scheme as the factory's decode, but with its own seven masks and 0x74 for
     * one-char chunks.
     */
    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x74).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 83
          1 -> 87
          2 -> 88
          3 -> 71
          4 -> 3
          5 -> 75
          else -> 116
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
