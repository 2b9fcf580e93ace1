package com.jetbrains.toolbox

import java.io.File

import org.tinylog.a.W7

class FileSetCollector : BaseScanner() {
  companion object {
    private val strings: Array<String>

    init {
      val decoded = Array(3) {""}
      var count = 0

      fun prepare(string : String) : CharArray {
        val chars = string.toCharArray()
        if (chars.size < 2) {
          chars[0] = (chars[0].toInt() xor 7).toChar()
        }
        return chars
      }

      fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
          val mask: Int
          mask = when (index % 7) {
            0 -> 42
            1 -> 29
            2 -> 24
            3 -> 4
            4 -> 74
            5 -> 113
            else -> 7
          }
          cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
        }
        return java.lang.String(cs).intern()
      }
      val data = ""
      val length = data.length
      var chunkLength = '\u0017'.toInt()
      var position = -1
      while (true) {
        position++
        decoded[count++] = decode(11, prepare(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
          break
        }
        chunkLength = data[position].toInt()
      }
      strings = decoded
    }

    val collector = FileScanner()
  }

  override fun onScanFinished() {
    val state = AppItem.getState()

    W7.i.a(FileSetCollector.Companion.strings[2])

    // Scan every collected path
    for (installationDirectory in collectPaths()) {

      scanPath(installationDirectory)

      // Leave the loop when no state is set
      if (state != null) continue
      break
    }
  }

  /**
   * Collects the paths found under the given directories.
   *
   * @param userInstallPaths
   *     Directories to search in
   * @return The collected paths in the order they were found.
   */
  fun collectPaths(userInstallPaths: List<File> = emptyList()): Set<String> {
    W7.i.a(FileSetCollector.Companion.strings[1] + userInstallPaths)

    // LinkedHashSet keeps the order in which the paths are found
    val hosts = LinkedHashSet<String>()

    collector.scan(userInstallPaths, HostCollector(hosts))
    return hosts
  }
}
