/*
 * Chooses a candidate directory for the current platform, requires it to be an existing writable
 * directory, and returns it only if it is exactly one entry of a separator-split path list. Linux
 * tries two locations under the user home, macOS tries one fixed location, and any other platform
 * yields null. Every location name comes from an xor-decoded table built once in the companion
 * object.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Picks a writable, platform-specific directory and keeps it only if it is listed in [path].
 */
class ToolboxDirectory(
  private val path: String = System.getenv(encodedStrings[1]) ?: ""
) {
  /**
   * Computed once at construction and not refreshed if the filesystem or the list changes later.
   */
  val resolvedPath: String? = resolveDirectory()

  private fun resolveDirectory(): String? {
    val toolboxPath = when {
      PlatformInfo.isLinux -> findToolboxDirectory()
      PlatformInfo.isMac -> defaultDirectory()
      else -> null
    }
    // The match is an exact string comparison. With path "/a:/b", the candidate "/b" is kept but
    // "/b/" is not.
    return toolboxPath?.takeIf { it in path.split(if (PlatformInfo.isWindows) ';' else ':') }
  }

  private fun findToolboxDirectory(): String? {
    // The first candidate wins when it is usable, and the nested one is tried only otherwise.
    val scriptsDir = FileUtils.resolve(AppPaths.userHome, encodedStrings[4])
    if (isWritableDirectory(scriptsDir)) {
      // The canonical form is returned so it can match list entries that use resolved paths.
      return "${scriptsDir.canonicalPath}"
    }

    val toolsDir = FileUtils.resolve(FileUtils.resolve(AppPaths.userHome, encodedStrings[3]), encodedStrings[5])
    if (isWritableDirectory(toolsDir)) {
      return "${toolsDir.canonicalPath}"
    }

    return null
  }

  private fun defaultDirectory(): String? {
    // Unlike the Linux candidates, this one is returned as the raw decoded string without
    // canonicalization.
    val scriptsDir = encodedStrings[0]
    return if (isWritableDirectory(File(scriptsDir))) {
      scriptsDir
    } else null
  }

  private fun isWritableDirectory(file: File): Boolean {
    if (!file.isDirectory) {
      return false
    }
    if (!file.canWrite()) {
      return false
    }
    return true
  }

  companion object {
    // Two blocks of length-prefixed chunks, each decoded with its own seed.
    private val encodedStrings: Array<String> =
      buildEncoded("", 14, 80) + buildEncoded("", 3, 36)

    // The first chunk's length is given; every later chunk is preceded by a char holding its length.
    private fun buildEncoded(encoded: String, firstLength: Int, seed: Int): Array<String> {
      val chunks = mutableListOf<String>()
      var length = firstLength
      var offset = 0
      while (true) {
        chunks += decodeXorString(encoded.substring(offset, offset + length), seed)
        offset += length
        if (offset >= encoded.length) break
        length = encoded[offset].code
        offset++
      }
      return chunks.toTypedArray()
    }

    private fun decodeXorString(encoded: String, seed: Int): String {
      val result = encoded.toCharArray()

      // A one-char chunk is xored with 26 before the loop xors it again.
      if (result.size < 2) {
        result[0] = (result[0].code xor 26).toChar()
      }

      for (i in result.indices) {
        val key = when (i % 7) {
          0 -> 67
          1 -> 79
          2 -> 112
          3 -> 7
          4 -> 52
          5 -> 1
          else -> 26
        }

        // The mask depends on the seed, for example 80 xor 67 = 19 and 36 xor 67 = 103 at index 0.
        val origin = seed xor key
        val shift = origin.toChar()
        val index = result[i]
        val value = index.code xor shift.code

        result[i] = value.toChar()
      }

      return String(result).intern()
    }
  }
}
