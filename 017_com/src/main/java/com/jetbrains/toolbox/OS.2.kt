/*
 * Expands variable references in paths and detects the Linux distribution, both driven by lazily
 * built string arrays from decodeStringTable. Path expansion runs two regex passes and resolves
 * each captured name from the process environment, then from home-relative defaults. If neither
 * resolves it, the matched text is kept. Distribution detection reads candidate release files once
 * and pulls the name and version out with per-file patterns.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

fun expandEnvironmentVariables(path: String): String {
  // Group 1 of each pattern is the variable name, and it.value is passed along so an unresolved
  // reference stays unchanged.
  return path.replace(Regex(decodedStrings[13])) {
    resolveEnvironmentVariable(it.groupValues[1], it.value)
  }.replace(Regex(decodedStrings[7])) {
    resolveEnvironmentVariable(it.groupValues[1], it.value)
  }
}

private fun resolveEnvironmentVariable(name: String, s: String): String = when {
  // On Windows one name is read from a different variable, with no default fallback.
  OS.isWindows() && name == decodedStrings[2] -> System.getenv(decodedStrings[1])
  else -> System.getenv(name) ?: defaultEnvironmentVariableValue(name) ?: s
}

private fun defaultEnvironmentVariableValue(name: String) = when (name) {
  decodedStrings[8] -> (StandardPaths.home / decodedStrings[0]).absolutePath
  decodedStrings[4] -> (StandardPaths.home / decodedStrings[6]).absolutePath
  decodedStrings[5] -> (StandardPaths.home / decodedStrings[9] / decodedStrings[3]).absolutePath
  else -> null
}

/**
 * The first candidate file that exists and parses wins. Read or regex failures fall through to the
 * next candidate.
 */
val linuxOsReleaseInfo: LinuxDistro by lazy {
  val feedItems = OS.remoteFeedItems()
  for ((releaseInfoFilePath, info) in arrayOf(
    decodedStrings2[11] to LinuxDistro(decodedStrings2[3], decodedStrings2[1]),
    decodedStrings2[4] to LinuxDistro(decodedStrings2[2], decodedStrings2[7]),
    decodedStrings2[12] to LinuxDistro(decodedStrings2[6], decodedStrings2[8])
  )) {
    val releaseInfoFile = File(releaseInfoFilePath)
    if (releaseInfoFile.exists()) {
      try {
        val fileContent = releaseInfoFile.readText()
        val nameMatch = Regex(info.name).find(fileContent)
        // No match gives one fallback name, and a match without a capture group gives another.
        val name = if (nameMatch == null) {
          decodedStrings2[10]
        } else {
          nameMatch.groupValues.getOrNull(1) ?: decodedStrings2[5]
        }
        val version = Regex(info.version).find(fileContent)?.groupValues?.getOrNull(1) ?: ""

        Logger.info(decodedStrings2[0] + releaseInfoFilePath + decodedStrings2[9] + name + " $version")

        return@lazy LinuxDistro(name, version)
      } catch (e: Throwable) {
      }
    }
    // When remoteFeedItems returns null, only the first candidate is examined.
    if (feedItems == null) break
  }
  LinuxDistro.unknown
}
private val decodedStrings2: Array<String> by lazy {
  (decodeStringTable("", ' ', 115, 0x72, intArrayOf(50, 121, 80, 34, 46, 121, 114)) +
    decodeStringTable("", '\u000f', 45, 0x72, intArrayOf(50, 121, 80, 34, 46, 121, 114))).toTypedArray()
}

private val decodedStrings: Array<String> by lazy {
  (decodeStringTable("", '\u0007', 61, 0x55, intArrayOf(101, 81, 60, 79, 83, 28, 85)) +
    decodeStringTable("", '\u0015', 32, 0x55, intArrayOf(101, 81, 60, 79, 83, 28, 85))).toTypedArray()
}
@JvmField
val versionRegex = decodedStrings[10]

/**
 * Decodes a packed string table: each entry is masked with [key] and a seven-step [table],
 * and every entry after the first is preceded by a character holding its length.
 */
internal fun decodeStringTable(
  data: String,
  firstLength: Char,
  key: Int,
  singleCharMask: Int,
  table: IntArray
): List<String> {
  val result = mutableListOf<String>()
  // Entries are laid out as length char, then that many chars. With firstLength 3, entry one is
  // chars 0–2, data[3] holds the next length L, and the next entry spans 4 to 3+L.
  var length = firstLength.code
  var index = -1
  while (true) {
    index++
    val chars = data.substring(index, index + length).toCharArray()
    // Single-character entries get an extra XOR with singleCharMask before the common mask.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
      // The per-position key cycles every seven characters.
      chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
    }
    result.add(String(chars).intern())
    index += length
    // Decoding stops once the cursor reaches the end of data.
    if (index >= data.length) break
    length = data[index].code
  }
  return result
}
