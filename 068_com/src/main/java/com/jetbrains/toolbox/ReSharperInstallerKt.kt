/*
 * Finds installed .NET tools under the user's local application data folder, which is resolved
 * through the Windows shell known-folder API. It descends two table-named subdirectories and reads
 * a table-named marker JSON file in each entry there. Version and license fields from each marker
 * become an InstalledDotNetTool. Entries without a marker are logged and skipped, and any failure
 * while reading one is logged so the scan continues. Paths, JSON keys and log text come from a
 * sixteen-slot table decoded once when the file class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.parseJsonObject
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import org.tinylog.kotlin.Logger
import java.io.File

// Encoded string table, decoded in two parts when the file class is loaded
@Suppress("UNCHECKED_CAST")
private val reSharperStrings: Array<String> = run {
  // The first pass uses key 117 and an implicit first length of 8. The second pass uses key 30 and
  // an implicit first length of 17. After each entry, a length character gives the size of the
  // next entry.
  val strings = arrayOfNulls<String>(16)
  var count = 0
  var data = ""
  var length = data.length
  var chunk = 8
  var pos = -1
  var key = 117
  var secondPart = false
  while (true) {
    pos++
    strings[count++] = decodeString(key, decodeChars(data.substring(pos, pos + chunk)))
    pos += chunk
    if (pos < length) {
      chunk = data[pos].code
      continue
    }
    if (secondPart) break
    data = ""
    length = data.length
    chunk = 17
    pos = -1
    key = 30
    secondPart = true
  }
  strings as Array<String>
}

internal fun detectInstalledDotNetTools(): List<InstalledDotNetTool> {
  val local = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData))
  val jetBrainsUserDir = local.div(reSharperStrings[5])
  val dotNetUserDir = jetBrainsUserDir.div(reSharperStrings[6])

  Logger.info(
    "${reSharperStrings[12]}${dotNetUserDir}"
  )

  val installedDotNetTools = mutableListOf<InstalledDotNetTool>()

  // listFiles yields null when the directory is missing or unreadable, and the scan then ends with
  // an empty list. Plain files are iterated along with folders.
  val toolsPaths = dotNetUserDir.listFiles() ?: run {
    Logger.info(
      "${reSharperStrings[8]}${dotNetUserDir}"
    )
    return emptyList()
  }

  for (toolPath in toolsPaths) {
    val markerJson = toolPath.div(reSharperStrings[0])
    if (!markerJson.exists()) {
      Logger.info(
        "${reSharperStrings[9]}${markerJson}"
      )
      continue
    }

    // Any throw from reading, parsing or converting fields falls into the catch below, which
    // leaves this tool out of the result.
    try {
      val data = markerJson.readBytes()

      val parsed = parseJsonObject(data, markerJson.path)

      val major = parsed[reSharperStrings[2]].toInt()
      val minor = parsed[reSharperStrings[10]].toInt()
      val trialParsed = parsed[reSharperStrings[4]].toObject()
      val licenseHolderName = trialParsed[reSharperStrings[13]].asString()
      val licenseProductName = trialParsed[reSharperStrings[15]].asString()
      val eapDaysLeft = trialParsed[reSharperStrings[1]].toInt()

      val tool = InstalledDotNetTool(
        toolPath, major, minor, licenseHolderName, licenseProductName, eapDaysLeft)

      Logger.info(
        "${reSharperStrings[3]}${tool}"
      )

      installedDotNetTools += tool
    }
    catch (e: Throwable) {
      Logger.warn(e,
        "${reSharperStrings[11]}${toolPath}"
      )
    }
  }

  return installedDotNetTools
}

/**
 * Single-character entries get an extra XOR with 0x53 before decodeString runs.
 */
private fun decodeChars(value: String): CharArray {
  val chars = value.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x53).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 60
      1 -> 28
      2 -> 51
      3 -> 12
      4 -> 118
      5 -> 68
      else -> 83
    }
    // Position 9 under key 30 falls on mask slot 2, so it is XORed with 30 xor 51.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
