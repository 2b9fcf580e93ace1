/*
 * Derives the locations of vm options files and edits those files in place. The init block fills a
 * private string table and basePath when the object loads, and every method that builds a suffix
 * or checks a path reads that table by fixed index. The sibling and backup helpers append a table
 * suffix to an item's file name.
 */
package com.jetbrains.toolbox

import java.io.File

object VmOptionsPaths {
  private lateinit var strings: Array<String>
  lateinit var basePath: String
    private set

  /**
   * The callback changes the loaded ConfigFile, and those changes persist only because they are
   * saved back to the same file afterwards.
   */
  fun editVmOptions(file: File, p: (ConfigFile) -> Unit) {
    val vmOptions = ConfigFile.loader.load(file)
    p(vmOptions)
    vmOptions.save(file)
  }

  /**
   * Returns "" when either input is null or blank, or when each path is not exactly the common
   * prefix followed by its own expected table suffix; otherwise it returns the prefix as a
   * canonical path.
   */
  fun commonCanonicalPath(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
      return ""
    }

    val normalizedConfig = StringNormalizer(configPath)
    val normalizedSystem = StringNormalizer(systemPath)
    val common = normalizedConfig.commonPrefixWith(normalizedSystem)

    return if (normalizedConfig == common + strings[2] && normalizedSystem == common + strings[10]) {
      File(common.trimEnd(*charArrayOf())).canonicalPath
    } else {
      ""
    }
  }

  fun getSiblingFile(item: ImageFeedItem): File {
    val file = item.file
    return FileUtils.resolveFile(file.parentFile, file.name + strings[12])
  }

  private fun getSiblingBackupFile(item: ImageFeedItem): File {
    val file = item.file
    return FileUtils.resolveFile(file.parentFile, file.name + strings[1])
  }

  fun getBackupFile(f: ImageFeedItem): File {
    return getSiblingBackupFile(f)
  }

  // Decodes the string table in two passes, then builds the base path.
  init {
    val decoded = Array(13) { "" }
    var next = 0
    var data = ""
    var dataLength = data.length
    var chunk: String
    var chars: CharArray
    var secondPart: Boolean
    var pos = -1
    var chunkLength = 2
    l1@ while (true) {
      var key = 28
      // pos starts at -1, so the first chunk begins at index 0. After each chunk, pos lands on a
      // length marker and ++pos skips it.
      chunk = data.substring(++pos, pos + chunkLength)
      secondPart = false
      while (true) {
        chars = chunk.toCharArray()
        if (chars.size < 2)
          chars[0] = (chars[0].code xor 57).toChar()

        val size = chars.size
        var j = 0
        while (size > j) {
          val ch = chars[j]
          val slot = j % 7
          // Each character is XORed with key xor a mask picked by its index mod 7, so the mask
          // repeats every seven characters.
          val mask = when (slot) {
            0 -> 8
            1 -> 90
            2 -> 43
            3 -> 74
            4 -> 100
            5 -> 63
            else -> 57
          }
          val mix = key xor mask

          j += 1
          chars[j - 1] = (ch.code xor mix).toChar()
        }
        val value = String(chars).intern()
        decoded[next++] = value
        pos += chunkLength
        if (secondPart) {
          if (pos < dataLength) {
            chunkLength = data[pos].code
          } else {
            // The table must be assigned before basePath is built, because basePath reads from it;
            // off Windows the middle part is empty.
            strings = decoded
            val vmoptionsTailName = strings[9]
            val vmOptionsExtension = if (OsType.isWindows()) strings[0] else ""
            basePath = strings[6] + vmOptionsExtension + vmoptionsTailName
            break@l1
          }
        } else {
          if (pos < dataLength) {
            chunkLength = data[pos].code
            continue@l1
          }
          data = ""
          dataLength = data.length
          chunkLength = 4
          pos = -1
        }
        key = 109
        chunk = data.substring(++pos, pos + chunkLength)
        secondPart = true
      }
    }
  }
}
