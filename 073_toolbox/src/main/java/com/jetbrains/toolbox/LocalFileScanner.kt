/*
 * Finds files accepted by SuffixFilenameFilter in a set of directories and hands each file's
 * absolute path and its key-value contents to a callback supplied by the caller. The directories
 * are either passed in or built by getSearchDirs. getSearchDirs takes the existing directories
 * from AppPaths and adds one child of the home directory, but only when that child exists. Path
 * names come from a string table that is decoded once, when the companion object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File

class LocalFileScanner private constructor() {

  companion object {
    /**
     * Filled once when the class initialises; any index used below must stay under the table's
     * size of 4.
     */
    private val strings: Array<String> = loadStrings()

    // decodes the class's string table
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
      // The data is cut into segments. The first segment's length is set here, and each later
      // length is the char code just after the previous segment. Each decoded segment fills the
      // next slot of the array.
      val decoded = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = "".length
      var segmentLength = '\u0007'.code
      var index = -1
      var key = 83
      var secondPart = false
      while (true) {
        index++
        decoded[count++] = decode(key, toChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < length) {
          segmentLength = data[index].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = "".length
        segmentLength = '\u000b'.code
        index = -1
        // The second pass runs the same loop with its own data, first length and key, and the loop
        // ends after that pass's last segment.
        key = 102
        secondPart = true
      }
      return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A single-character segment gets an extra XOR with 0x3e before the keyed decode.
        chars[0] = (chars[0].code xor 0x3e).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 117
          1 -> 54
          2 -> 3
          3 -> 98
          4 -> 58
          5 -> 33
          else -> 62
        }
        // Each char is XORed with the key combined with a mask chosen by position mod 7; for key
        // 83 at position 0 that is 83 xor 117 = 38.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
  fun getSearchDirs(): List<File> {
    val conf = FileUtils.resolveChild(AppPaths.instance.getHomeDir(), strings[2])
    // The extra directory is appended after the AppPaths directories, and only when it exists on
    // disk.
    return if (conf.exists()) AppPaths.instance.getExistingDirs() + conf else AppPaths.instance.getExistingDirs()
  }

  fun scanFiles(
    dirs: List<File> = emptyList(),
    callback: (filePath: String, contents: Map<String, String>) -> Unit
  ) {
    // An empty dirs list, the default, means the search directories are used instead.
    for (dir in if (dirs.isEmpty()) getSearchDirs() else dirs) {
      // listFiles returns null when dir is not a readable directory, and that case is treated as
      // having no matches.
      val nameMatchList = dir.listFiles(SuffixFilenameFilter) ?: emptyArray()
      for (idx in nameMatchList.indices) {
        val contents = FileUtils.readKeyValueFile(nameMatchList[idx])
        val absolutePath = nameMatchList[idx].absolutePath
        // The callback runs once per matching file, in the order listFiles returned them.
        callback(absolutePath, contents)
      }
    }
  }
}
