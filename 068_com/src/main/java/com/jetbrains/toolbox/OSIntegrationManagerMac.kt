/*
 * Installs the application into a target folder and manages a startup entry, file and URL opening,
 * proxy settings, the event log and old config lookups. install first probes whether the target is
 * writable. It then runs a fixed sequence of external processes, forks two launches and reports
 * failures through errorResult. Every literal path, argument and message comes from stringTable,
 * which the companion object decodes once into 71 entries. ensureOSIntegration and uninstall both
 * go through ensureAutorun, which either writes or deletes a single file under the home directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(commandLine: CommandLine, logFile: File) : OSIntegrationManagerImpl(commandLine, logFile) {

  override fun install(installTarget: String) {
    val applicationDir = StandardPaths.getApplicationDir()
    val folder = File(installTarget)
    // Writability is tested by writing a probe file instead of checking permissions, so the result
    // reflects what an actual write does.
    var folderWriteable = true
    val nullFile = div(folder, stringTable[52])
    try {
      nullFile.writeText(stringTable[65])
    }
    catch (t: Throwable) {
      folderWriteable = false
      Logger.error(stringTable[62] + nullFile)
    }
    // The probe is deleted whether or not the write succeeded.
    nullFile.delete()
    Logger.debug(stringTable[20] + applicationDir + stringTable[18] + installTarget)
    if (folderWriteable) {
      try {
        Logger.info(stringTable[4] + installTarget)
        // The next three processes run in order, each waiting for the previous one: one on the
        // target, one on the application directory and the target, and one on the target again.
        Processes.executeProcessAndWait(File(stringTable[38]), listOf(stringTable[48], installTarget))
      }
      catch (t: Throwable) {
        Logger.error(stringTable[63] + installTarget + " " + t.message)
        errorResult("")
      }
      try {
        Logger.info(stringTable[24] + applicationDir.absolutePath + stringTable[22] + installTarget)
        Processes.executeProcessAndWait(File(stringTable[37]), listOf(stringTable[35], applicationDir.absolutePath, installTarget))
      }
      catch (t: Throwable) {
        Logger.error(stringTable[3] + applicationDir + stringTable[22] + installTarget + t.message)
        errorResult("")
      }
      try {
        Processes.executeProcessAndWait(File(stringTable[64]), listOf(stringTable[2], stringTable[27], installTarget))
      }
      catch (t: Throwable) {
        // A failure here is only logged as a warning and, unlike the two steps above, does not
        // call errorResult.
        Logger.warn(stringTable[47] + installTarget + stringTable[33] + t.message)
      }
      try {
        val attributeFolder = div(File(installTarget), stringTable[43])
        if (attributeFolder.exists()) {
          attributeFolder.delete()
        }
      }
      catch (t: Throwable) {
        Logger.debug(t)
      }
    }
    try {
      // If findExecutable returns null, a fixed path from the table is used instead.
      Processes.forkProcessNoWait(StandardPaths.findExecutable(stringTable[5]) ?: File(stringTable[11]), listOf(installTarget))
    }
    catch (t: Throwable) {
      Logger.error(stringTable[40] + t.message)
    }
    // The first argument depends on whether the probe succeeded, and this process's PID is always
    // passed. With both minimize and debug set, the list has five elements.
    val args = mutableListOf(if (folderWriteable) stringTable[13] else stringTable[1], stringTable[19], OS.getPID().toString())
    if (commandLine.isMinimize) args.add(stringTable[32])
    if (commandLine.isDebug) args.add(stringTable[66])
    try {
      // The launched executable sits three directory levels below the target folder.
      Processes.forkProcessNoWait(div(div(div(folder, stringTable[29]), stringTable[23]), stringTable[9]), args)
    }
    catch (t: Throwable) {
      Logger.error(stringTable[68])
      errorResult("")
    }
    // A non-writable target is reported only after both launches above have been attempted.
    if (!folderWriteable) {
      errorResult(stringTable[59] + installTarget)
    }
  }

  override fun uninstall() {
    ensureAutorun(false)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean) {
    // ensureAutorun checks only the snapshot flag, so uninstall still removes the entry in debug
    // mode while this method skips it.
    if (Build.isSNAPSHOT || commandLine.isDebug) return
    ensureAutorun(runOnStartup)
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (Build.isSNAPSHOT) return
    val folder = div(div(StandardPaths.getHome(), stringTable[0]), stringTable[14])
    val linkFile = div(folder, stringTable[12])
    if (enabled) {
      folder.mkdirs()
      Logger.info(stringTable[49] + linkFile)
      val applicationFile = StandardPaths.getApplicationFile()
      val outFile = div(logsDirectory, stringTable[69])
      val errFile = div(logsDirectory, stringTable[6])
      // The file is overwritten on each call. Its content joins the application file path with
      // stdout and stderr log paths under logsDirectory.
      linkFile.writeText(stringTable[46] + applicationFile + stringTable[53] + outFile + stringTable[21] + errFile + stringTable[8])
    }
    else {
      Logger.info(stringTable[44] + linkFile)
      linkFile.delete()
    }
  }

  override fun openFile(filename: String) {
    runOsaScript(stringTable[55] + filename + "")
  }

  override fun editFile(filename: String) {
    tryRunSystemExecutable(stringTable[58], arrayOf(stringTable[67], filename))
  }

  override fun openUrl(url: String) {
    // This falls back to the superclass only when tryRunSystemExecutable returns false.
    if (tryRunSystemExecutable(stringTable[34], arrayOf(url))) return
    Logger.info(stringTable[60] + url + stringTable[56])
    super.openUrl(url)
  }

  fun getFileManagerName(): String = stringTable[31]

  override fun createActivationHandler(channelSettings: ChannelSettingsManagerBase, settingsManager: SettingsManager): OSLinks {
    return OSLinksMacApp(div(div(StandardPaths.getHome(), stringTable[7]), stringTable[30]), channelSettings, settingsManager)
  }

  fun openSystemProxySettings() {
    runOsaScript(stringTable.get(50))
  }

  override fun openEventLog(eventLogPath: String) {
    val args = listOf(stringTable[57], eventLogPath)
    try {
      // If the executable is not found, the !! throws NullPointerException, which the catch
      // handles by falling back to openPath.
      Processes.forkProcessNoWait(StandardPaths.findExecutable(stringTable[34])!!, args)
    }
    catch (t: Throwable) {
      Logger.error(stringTable[10] + eventLogPath + stringTable[70])
      openPath(eventLogPath)
    }
  }

  override fun getOldConfigPaths(patterns: List<String>, config: IntelliJConfiguration): List<String> {
    var pattern = StandardPaths.getConfigLocationFile().absolutePath + File.separator + config.directory
    // The config-location pattern is appended to the caller's patterns. The second element of each
    // result pair then gets a subfolder and the recent-projects filename appended.
    return getOldPaths(patterns + pattern).map { div(div(it.second, stringTable[39]), config.recentProjectsFilename).absolutePath }
  }

  private fun runOsaScript(arg: String) {
    val executable = File(stringTable[17])
    Processes.forkProcessNoWait(executable, listOf(stringTable[26], arg))
  }

  companion object {
    private val stringTable: Array<String> = buildStringTable()

    // Splits each encoded blob into length-prefixed chunks and decodes every chunk into one table entry.
    @Suppress("UNCHECKED_CAST")
    private fun buildStringTable(): Array<String> {
      // The table holds 71 entries, and every lookup in this class uses an index from 0 to 70.
      val table = arrayOfNulls<String>(71)
      var index = 0
      var string = ""
      var length = string.length
      // Only the first chunk length of each blob is given here. After that, the character just
      // past each chunk holds the next length. Starting at offset -1, the first chunk spans 0..6,
      // offset becomes 7, the character at 7 is read as the length, and the next chunk starts at
      // 8.
      var chunkLength = 7
      var offset = -1
      var key = 16
      var lastPart = false
      while (true) {
        offset++
        table[index++] = decodeString(key, toCharArray(string.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = string[offset].code
          continue
        }
        if (lastPart) break
        string = ""
        length = string.length
        // The second blob starts over with its own initial chunk length and key, and lastPart ends
        // the loop after it.
        chunkLength = 18
        offset = -1
        key = 9
        lastPart = true
      }
      return table as Array<String>
    }

    private fun toCharArray(value: String): CharArray {
      var chars = value.toCharArray()
      // Only one-character chunks get this extra XOR with 103 before the general decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 103).toChar()
      }

      return chars
    }

    private fun decodeString(position: Int, value: CharArray): String {
      var i = position
      var c = value
      var j = 0

      while (j < value.size) {
        // Each character is XORed with the key and with a constant that repeats every 7 positions.
        // With key 16 at j = 8, j % 7 = 1, giving code ^ 16 ^ 85. The array is modified in place.
        c[j] = ((c[j].code xor i) xor when (j % 7) {
          0 -> 60
          1 -> 85
          2 -> 72
          3 -> 113
          4 -> 6
          5 -> 35
          else -> 103
        }).toChar()

        j++
      }

      return String(c).intern()
    }
  }
}
