/*
 * Handles Windows desktop integration: the autorun entry, the Start menu shortcut, protocol
 * handler registration, registry cleanup on uninstall, and opening URLs, files and proxy settings
 * through system tools. Installing copies the running application directory into a timestamped
 * sibling of the bin directory under the local app data location. It then swaps that copy in for
 * the old bin directory, records version and size under HKCU, and runs the product. Message text,
 * paths and registry keys come from a table in the companion object that is filled once when the
 * class loads. Snapshot builds skip autorun and integration changes, and debug runs also skip
 * integration.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.FileUtil
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(
  commandLine: CommandLine,
  logFile: File,
) : OSIntegrationManagerImpl(commandLine, logFile) {
  override fun ensureAutorun(enabled: Boolean) {
    // Returning here means a snapshot build never adds or removes the autorun entry.
    if (Build.isSNAPSHOT) {
      return
    }

    if (enabled) {
      Win32Integration.ensureAutoRunEntry()
    } else {
      Win32Integration.removeAutoRunEntry()
    }
  }

  /**
   * installTarget is not used. Any Throwable from the install step is logged and turns into
   * success = false. The product is run from the bin directory either way, with the outcome passed
   * along, and errorResult comes only after that.
   */
  override fun install(installTarget: String) {
    val success = try {
      installToBinDirectoryWindowsImpl(getBinDir())
      true
    } catch (e: Throwable) {
      Logger.error(e, "${STRINGS[9]}${e.message}")
      false
    }
    runProduct(getBinDir(), success)

    if (!success) {
      errorResult(STRINGS[26])
    }
  }

  private fun getBinDir(): File {
    val appLocalDataDir = StandardPaths.getAppLocalDataLocationFile()
    return appLocalDataDir / STRINGS[8]
  }

  /**
   * Only shortcut, autorun, protocol handler and two HKCU keys are removed here; no files are
   * deleted.
   */
  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler(STRINGS[31])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, STRINGS[34])
    Win32Integration.deleteRegKey(Win32Integration.RegistryHive.RegistryHive_HKCU, STRINGS[39])
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    if (!Build.isSNAPSHOT && !commandLine.isDebug) {
      Win32Integration.ensureStartMenuShortcut()
      Win32Integration.registerProtocolHandler(STRINGS[16], OS.getApplicationExecutable())
      ensureAutorun(runOnStartup)
    }
  }

  override fun openSystemProxySettings() {
    val inetCpl = StandardPaths.findExecutable(STRINGS[5])
    // If the executable is not found, a warning is logged and nothing is opened.
    if (inetCpl == null) {
      Logger.warn(STRINGS[43])
      return
    }
    Processes.forkProcessNoWait(inetCpl, listOf(STRINGS[29]), null, null, Processes.RunAsMode.RunAsUser)
  }

  override fun openFile(filename: String) {
    // canonicalPath resolves relative segments before Explorer is asked to select the item.
    val item = File(filename).canonicalPath
    Win32Integration.openExplorerAndSelect(item)
  }

  override fun openUrl(url: String) {
    // The base implementation runs only when the system executable call returns false.
    if (tryRunSystemExecutable(STRINGS[7], STRINGS[45], "${STRINGS[13]}$url")) return
    else Logger.info("${STRINGS[23]}$url${STRINGS[27]}")
    super.openUrl(url)
  }

  override fun getFileManagerName(): String = STRINGS[42]

  override fun createActivationHandler(
    channelSettings: ChannelSettingsManagerBase,
    settingsManager: SettingsManager,
  ): OSLinks = OSLinksWindows(STRINGS[44], channelSettings)

  /**
   * The steps run in a fixed order: clear leftovers, copy the app into newDirectory, move the old
   * bin aside, move the copy into bin, write registry values, then delete the set-aside copy. Both
   * timestamps are epoch seconds and can differ by one if a second boundary passes between the two
   * reads.
   */
  private fun installToBinDirectoryWindowsImpl(bin: File): Boolean {
    val binDir = bin.absolutePath
    val appDir = StandardPaths.getApplicationDir()
    Logger.info("${STRINGS[19]}$appDir${STRINGS[10]}$binDir")

    val ts = Instant.now().getEpochSecond()
    val newDirectory = File("$binDir${STRINGS[14]}$ts")
    val ts2 = Instant.now().getEpochSecond()
    val previousDirectory = File("$binDir${STRINGS[25]}$ts2")

    // remove leftovers of earlier installs next to the bin directory
    try {
      val oldFiles = bin.parentFile.listFiles {_, name ->
          name.startsWith(STRINGS[38]) || name.startsWith(STRINGS[36])
      }
      for (f in oldFiles ?: emptyArray()) {
        removeDirectoryRecursive(f)
      }
    } catch (ex: Throwable) {
      Logger.warn(ex)
    }

    previousDirectory.mkdirs()

    try {
      copyRecursively(StandardPaths.getApplicationDir(), newDirectory)
    } catch (ex: Throwable) {
      errorResult("${STRINGS[17]}${STRINGS[18]}${ex.message}", ex)
    }

    if (bin.exists()) {
      var isMoved = false
      // let's try multiple times to move out the old bin directory
      for (round in 0..5) {
        try {
          moveFile(bin, previousDirectory)
          isMoved = true
          break
        } catch (ex: Throwable) {
          Thread.sleep(1)
        }
      }
      if (!isMoved) {
        errorResult("${STRINGS[20]}$binDir${STRINGS[0]}$previousDirectory${STRINGS[37]}")
      }
    }

    try {
      moveFile(newDirectory, bin)
    } catch (ex: Throwable) {
      // rename didn't work, try to revert the previous rename
      moveFile(previousDirectory, bin)
      errorResult("${STRINGS[22]}$newDirectory${STRINGS[0]}${bin.absolutePath}${STRINGS[40]}")
    }

    try {
      val hive = Win32Integration.RegistryHive.RegistryHive_HKCU
      Win32Integration.writeRegValue(hive, STRINGS[32], STRINGS[1], Build.version)
      val dirSize = FileUtil.directorySize(bin)
      // For example, 5,000,000 bytes / 1024 gives 4882; a null size becomes 0, so no size value is
      // written.
      val sizeInKilobytes = (dirSize?.size ?: 0L) / 1024
      if (sizeInKilobytes > 0) {
        val hive1 = Win32Integration.RegistryHive.RegistryHive_HKCU
        Win32Integration.writeRegValue(hive1, STRINGS[41], STRINGS[24], sizeInKilobytes.toString())
      }
    } catch (ex: Throwable) {
      // Registry failures are only logged, so a finished file swap still counts as a successful
      // install.
      Logger.info(ex)
    }

    removeDirectoryRecursive(previousDirectory)
    Logger.info("${STRINGS[33]}$bin${STRINGS[6]}")
    return true
  }

  companion object {
    // encoded string table, decoded once when the class is loaded
    private val STRINGS: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(46)
      var index = 0
      var data = ""
      var length = "".length
      var chunkLength = 4
      var position = -1
      var key = 35
      var secondPart = false
      while (true) {
        position++
        table[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = "".length
        chunkLength = 17
        position = -1
        key = 32
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    /**
     * A one-character chunk gets an extra XOR before decode; longer chunks pass through unchanged.
     */
    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3d).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key XOR a mask chosen by its position mod 7, so positions 0, 7 and
     * 14 share a mask. The resulting string is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 27
          1 -> 52
          2 -> 91
          3 -> 45
          4 -> 13
          5 -> 58
          else -> 61
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
