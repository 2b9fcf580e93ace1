/*
 * Finds the files accepted by NameSuffixFilter in a list of directories, reads each one as a
 * properties map and passes its absolute path and properties to a callback. When no directories
 * are given, it falls back to AppPaths.searchDirs, plus one child of the toolbox home. The names
 * it uses come from the companion's s array, which is filled once when the class loads by decoding
 * packed segments.
 */
package com.jetbrains.toolbox

import java.io.File

class FileWalker private constructor() {
  fun collectDefaultFiles(): List<File> {
    // The extra child directory is appended only when it exists on disk; otherwise searchDirs is
    // returned unchanged.
    return FileUtils.resolveChild(AppPaths.getToolboxHome(), s[2]).let {
      if (it.exists()) AppPaths.searchDirs.plus(it) else AppPaths.searchDirs
    }

  }

  /**
   * An empty list selects the default directories. When DebugFlags.getStringTable() returns
   * non-null, both loops stop after the first file handled.
   */
  fun walk(locations: List<File> = emptyList(), action: (String, Map<String, String>) -> Unit) {
    val t = DebugFlags.getStringTable()
    for (i in locations.ifEmpty { collectDefaultFiles() }) {
      // listFiles returns null for a non-directory or on an I/O error, so that case is treated as
      // having no files.
      val files = i.listFiles(NameSuffixFilter) ?: emptyArray()

      for (file in files) {
        val properties = FileUtils.readProperties(file)
        val name = file.absolutePath

        action(name, properties)
        if (t != null)
          break
      }

      if (t != null) break
    }
  }

  companion object {
    private val decodedStrings = buildList(4) {
      // Two packed blocks of length-prefixed segments; each block's first segment length is given up front
      var obj = ""
      var key = 76
      var segmentLength = '\u000E'.code
      var keyIndex = -1
      var secondBlock = false

      while (true) {
        keyIndex++
        val bytes = obj.substring(keyIndex, keyIndex + segmentLength)
        val chars = decodeChars(bytes)
        val decodedStr = decodeString(key, chars)
        add(decodedStr)
        keyIndex += segmentLength
        // The character right after a segment holds the next segment's length, and the increment
        // at the top of the loop then steps past it.
        if (keyIndex < obj.length) {
          segmentLength = obj[keyIndex].code
        }
        else if (!secondBlock) {
          obj = ""
          key = 52
          segmentLength = '\u000B'.code
          keyIndex = -1
          secondBlock = true
        }
        else {
          break
        }
      }

    }

    /**
     * Only a one-character segment gets an extra XOR with 91 before the shared step. Longer
     * segments pass through unchanged.
     */
    private fun decodeChars(s: String): CharArray {
      var chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = ((chars[0].toInt() xor 91).toChar())
      }
      return chars
    }

    /**
     * Each character is XORed with key xor a salt chosen by i % 7, so index 7 reuses the salt of
     * index 0. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
      val n = chars.size
      for (i in 0 until n) {
        val saltChar = when (i % 7) {
          0 -> 50.toChar()
          1 -> 17.toChar()
          2 -> 126.toChar()
          3 -> 113.toChar()
          4 -> 16.toChar()
          5 -> 84.toChar()
          else -> 91.toChar()
        }
        chars[i] = (chars[i].toInt() xor (key xor saltChar.toInt())).toChar()
      }
      return String(chars).intern()
    }

    /**
     * This must follow decodedStrings, because companion initializers run in order. Each s[n]
     * index depends on segment order.
     */
    private val s: Array<String> = decodedStrings.toTypedArray()
  }
}
