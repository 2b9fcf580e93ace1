/*
 * Detects the Linux distribution from release files and expands environment-variable references in
 * paths, taking every pattern, path and name from string tables filled when the file loads.
 * linuxOsReleaseInfo is computed once, lazily, by trying candidate files in order, each paired
 * with a name regex and a version regex. expandEnvironmentVariables runs two regex passes, and
 * each match is resolved by resolveEnvironmentVariable.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.io.File

// Encoded string table; each chunk after the first is prefixed by its length
private val strings: List<String> = mutableListOf<String>().also {
  decodeChunks("", 14, 92, intArrayOf(44, 78, 3, 100, 7, 1, 105), 0x69, it)
  decodeChunks("", 6, 105, intArrayOf(44, 78, 3, 100, 7, 1, 105), 0x69, it)
}

@JvmField
val versionRegex: String = strings[13]

// Encoded string table used while reading the release files
private val releaseStrings: List<String> = mutableListOf<String>().also {
  decodeChunks("", 27, 64, intArrayOf(73, 93, 38, 118, 36, 109, 102), 0x66, it)
  decodeChunks("", 32, 20, intArrayOf(73, 93, 38, 118, 36, 109, 102), 0x66, it)
}

val linuxOsReleaseInfo: LinuxDistro by lazy {
  val releaseFiles = arrayOf(
    releaseStrings[9] to LinuxDistro(releaseStrings[6], releaseStrings[4]),
    releaseStrings[7] to LinuxDistro(releaseStrings[1], releaseStrings[0]),
    releaseStrings[5] to LinuxDistro(releaseStrings[2], releaseStrings[8])
  )
  val guard = OS.iterationGuard()
  for ((path, release) in releaseFiles) {
    val file = File(path)
    if (file.exists()) {
      try {
        val details = file.readText()
        val nameMatch = Regex(release.name).find(details)
        // No match gives one default name, and a match without group 1 gives another.
        val name = if (nameMatch == null) releaseStrings[3] else nameMatch.groupValues.getOrNull(1) ?: releaseStrings[10]
        val version = Regex(release.version).find(details)?.groupValues?.getOrNull(1) ?: ""
        Logger.info(releaseStrings[11] + path + releaseStrings[12] + name + " " + version)
        // The first file that reads and parses wins, and a throw moves on to the next candidate.
        return@lazy LinuxDistro(name, version)
      } catch (ignored: Throwable) {
      }
    }
    // A set guard stops the search after the first candidate
    if (guard != null) break
  }
  // Reached when no candidate file produced a result.
  LinuxDistro.unknown
}

fun expandEnvironmentVariables(path: String): String =
  path.replace(Regex(strings[9])) {
    // Group 1 is the variable name, and the whole match is returned unchanged if nothing resolves.
    resolveEnvironmentVariable(it.groupValues[1], it.value)
  }.replace(Regex(strings[5])) { matchResult ->
    return@replace resolveEnvironmentVariable(matchResult.groupValues[1], matchResult.value)
  }

private fun resolveEnvironmentVariable(name: String, match: String): String {
  val windowsHome = strings[11]
  return if (OS.isWindows() && name == windowsHome)
    System.getenv(strings[6])
  else {
    // Lookup order is the real environment, then home-relative defaults, then the original text.
    System.getenv(name) ?: run {
      when (name) {
        strings[0] -> (StandardPaths.home / strings[12]).absolutePath
        strings[10] -> (StandardPaths.home / strings[1] / strings[3]).absolutePath
        strings[8] -> (StandardPaths.home / strings[4]).absolutePath
        else -> null
      }
    } ?: match
  }
}

// Decodes the length-prefixed chunks of an encoded blob into the given list
private fun decodeChunks(blob: String, firstLength: Int, key: Int, masks: IntArray, singleMask: Int, into: MutableList<String>) {
  var length = firstLength
  var index = 0
  while (true) {
    into += decodeChunk(blob.substring(index, index + length), key, masks, singleMask)
    index += length
    if (index >= blob.length) break
    length = blob[index].code
    index++
  }
}

private fun decodeChunk(chunk: String, key: Int, masks: IntArray, singleMask: Int): String {
  val chars = chunk.toCharArray()
  // Single-character chunks get an extra XOR before the common one.
  if (chars.size < 2) chars[0] = (chars[0].code xor singleMask).toChar()
  for (i in chars.indices) {
    chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
  }
  return String(chars).intern()
}
