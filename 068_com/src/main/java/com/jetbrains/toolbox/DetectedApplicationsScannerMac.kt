package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerMac(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {
  private val arm64Regex = s(0).toRegex()
  private companion object {
    // encoded string table, decoded once when the class is loaded
    private val strings: Array<String> = decodeAll()

    private fun decodeAll(): Array<String> {
      val result = arrayOfNulls<String>(15)
      var count = decodeBlob("", 'A'.code, 91, result, 0)
      count = decodeBlob("", 4, 99, result, count)
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * splits [data] into chunks, each following chunk is prefixed by a char holding its length,
     * and decodes every chunk into [target] starting at [start]; returns the next free index
     */
    private fun decodeBlob(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var index = 0
      while (true) {
        target[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index >= data.length) return count
        chunkLength = data[index].code
        index++
      }
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) chars[0] = (chars[0].code xor 0x1a).toChar()
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 92
          1 -> 89
          2 -> 34
          3 -> 42
          4 -> 114
          5 -> 124
          else -> 26
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    private fun s(i: Int) = strings[i]
  }

  override fun scan() {
    Logger.info(s(12))

    scanDirectory(File(s(5)))
    scanDirectory(StandardPaths.home / s(3))
  }

  /**
   * goes recursively 2 levels deep
   * does not descend into directories recognized as applications
   */
  private fun scanDirectory(dir : File, goDeeper: Boolean = true) {
    dir.listFiles { file : File -> file.isDirectory }.orEmpty().forEach {
      if (it.name.endsWith(s(13))) {
        // check if the application name may belong to an IntelliJ-based product
        if (canBeIntelliJApplicationName(it.name)) {
          val applicationName = it.canonicalPath
          scanApplicationByInstallDir(applicationName)
        }
        return@forEach
      }

      // not scanning directories that are symbolic links or too deep
      if (!Files.isSymbolicLink(it.toPath()) && goDeeper) scanDirectory(it, goDeeper = false)
    }
  }

  override fun augmentProductCode(code: String, path: String): String {
    try {
      val info = File(path) / s(11) / s(8)
      if (info.readText().contains(arm64Regex)) return "$code${s(14)}"
    } catch (e: Throwable) {}
    return code
  }
}
