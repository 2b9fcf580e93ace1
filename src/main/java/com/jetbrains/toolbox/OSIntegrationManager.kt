package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import java.io.File

/**
 * An interface that manages OS specific actions like opening files/folders with it's associated app.
 */
interface OSIntegrationManager {
  /**
   * Open path.
   */
  fun openPath(path: String)

  /**
   * Show a file or a folder in an explorer.
   */
  fun locateToolLogFile(logsDirectoryPath: File, logFileName: String = managerStrings[1]): Boolean

  /**
   * Get the name of the system file manager on the current OS.
   */
  val fileManagerName: String

  /**
   * Edit a file with the systems editor associated with the file/ file type extension.
   */
  fun editFile(filename: String)

  /**
   * Open a url address with the default browser associated with the current system.
   */
  fun openUrl(url: String)

  /**
   * Open the log file with the system's editor associated with the file/ file type extension.
   */
  fun openLogFile()

  /**
   * Get the contents of the clipboard.
   */
  fun getFromClipboard(): String

  /**
   * Put some text onto the system clipboard.
   */
  fun setToClipboard(text: String)

  /**
   * Open existing system proxy settings screen if exists.
   */
  fun openSystemProxySettings()

  /**
   * Open existing event log.
   */
  fun openEventLog(eventLogPath: String)


  /**
   * Find legacy installation paths.
   * @param patterns A list of Kotlin regex values for searching for legacy installation paths.
   * @return a list of pairs: version -> path.
   */
  fun getOldPaths(patterns: List<String>): List<Pair<String, File>>


  /**
   * Get possible configurations of 'config' property files for legacy installations.
   */
  fun getOldConfigPaths(config: IntelliJConfiguration): List<String>

  /**
   * Get paths of IntelliJ related installations for the given configuration.
   */
  fun getOldPaths(config: IntelliJConfiguration): List<File>
}

// Encoded string table; each chunk after the first is prefixed by its length
private val managerStrings: List<String> = decodeManagerStrings("")

private fun decodeManagerStrings(blob: String): List<String> {
  val result = mutableListOf<String>()
  var length = 92
  var index = 0
  while (true) {
    val chars = blob.substring(index, index + length).toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x7d).toChar()
    for (i in chars.indices) {
      val mask = intArrayOf(85, 33, 53, 48, 94, 16, 125)[i % 7]
      chars[i] = (chars[i].code xor (81 xor mask)).toChar()
    }
    result += String(chars).intern()
    index += length
    if (index >= blob.length) break
    length = blob[index].code
    index++
  }
  return result
}
