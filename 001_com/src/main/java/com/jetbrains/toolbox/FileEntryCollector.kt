/*
 * Collects property files from a set of channel directories and passes each file's absolute path
 * and parsed properties to a callback the caller supplies. The caller can give the directory list,
 * or pass none and get channelDir1 instead. channelDir1 joins InstallPaths.existingDirs with one
 * extra directory under the home directory when that directory exists. Files are picked by
 * SuffixFileFilter and read through FileUtils2.readProperties.
 */
package com.jetbrains.toolbox

import java.io.File

class FileEntryCollector {
  val channelDir1: List<File>
    get() {
      // The extra directory is appended last and only when it exists, so a missing one is never
      // listed.
      val default = FileUtils2.resolveFile(InstallPaths.homeDir, strings[0])
      return if(default.exists()) {
        InstallPaths.existingDirs + default
      } else {
        InstallPaths.existingDirs
      }
    }

  fun forEachEntry(channelDirs: List<File> = listOf(), v: (String, Map<String, String>) -> Unit) {
    val stringCache = Guard.stringCache
    // An empty list, which is also the default, falls back to channelDir1, so a caller cannot ask
    // for zero directories.
    val dirs = if(channelDirs.isEmpty()) {
      channelDir1
    } else {
      channelDirs
    }
    for(channelDir in dirs) {
      // listFiles returns null for a missing or unreadable directory, and that case is treated as
      // having no files.
      val files = channelDir.listFiles(SuffixFileFilter) ?: arrayOf()
      for(file in files) {
        val props = FileUtils2.readProperties(file)
        v(file.absolutePath, props)
        // When Guard.stringCache is non-null, only the first file of the first directory reaches
        // the callback.
        if(stringCache != null) {
          break
        }
      }
      if(stringCache != null) {
        break
      }
    }
  }

  companion object {
    private val strings : Array<String>

    // Decodes the packed string table
    init {
      val table = arrayOfNulls<String>(4)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 11
      var key = 35
      var index = -1
      var lastPart = false
      // Each chunk is XORed with key and a mask chosen by position modulo 7, and the character
      // after a chunk gives the next chunk's length.
      while (true) {
        index++
        table[count++] = decode(key, prepare(data.substring(index, index + chunk)))
        index += chunk
        if (index < length) {
          chunk = data[index].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunk = 0x17
        key = 3
        index = -1
        lastPart = true
      }
      strings = table as Array<String>
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5d).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 109
          1 -> 117
          2 -> 8
          3 -> 46
          4 -> 59
          5 -> 37
          else -> 93
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
