/*
 * Checks three candidate files in order and returns the product name and version read from the
 * first one that exists and can be read. The candidate paths, the regex patterns, the default name
 * and the log texts all come from a twelve-entry table. Two chunk walks with different keys and
 * starting lengths build that table once, when the object initializes. If no candidate works,
 * VersionInfo.EMPTY is returned.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal object VersionReader : () -> VersionInfo {
  // Two packed tables; every chunk after the first starts with its length.
  private val strings: Array<String> = {
    val arr = Array(12, { _ -> "" })
    run {
      var pos = 0
      var packed = ""
      var len = packed.length
      var idx = -1
      var chunkType = 32
      while (true) {
        idx++
        arr[pos++] = decode(82, unmask(packed.substring(idx, idx + chunkType)))
        idx += chunkType
        if (idx >= len) break
        chunkType = packed[idx].code
      }
      packed = ""
      len = packed.length
      idx = -1
      chunkType = 27
      while (true) {
        idx++
        arr[pos++] = decode(93, unmask(packed.substring(idx, idx + chunkType)))
        idx += chunkType
        if (idx >= len) break
        chunkType = packed[idx].code
      }
    }
    arr
  }()

  override fun invoke(): VersionInfo {
    val candidates = arrayOf(
      strings[4] to VersionInfo(strings[5], strings[10]),
      strings[2] to VersionInfo(strings[11], strings[9]),
      strings[8] to VersionInfo(strings[3], strings[0]),
    )

    for ((filePath, pattern) in candidates) {
      val file = File(filePath)
      // A missing file is skipped without trying to read it.
      if (!file.exists()) continue
      try {
        val content = file.readText()
        // Capture group 1 is the result. When there is no match or no group, the name falls back
        // to strings[1] and the version falls back to an empty string.
        val productName = Regex(pattern.name).find(content)?.groupValues?.let { groups ->
          if (groups.size > 1) groups[1] else null
        } ?: strings[1]
        val productVersion = Regex(pattern.version).find(content)?.groupValues?.let { groups ->
          if (groups.size > 1) groups[1] else null
        } ?: ""

        Logger.Zd(
          strings[7] + filePath + strings[6] + productName + ' ' + productVersion
        )
        return VersionInfo(productName, productVersion)
      } catch (e: Throwable) {
        continue
      }
    }

    return VersionInfo.EMPTY
  }

  private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    // Only single-character chunks get the extra xor with 0x36.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x36).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    var xi = 0
    while (xi < chars.size) {
      // The per-character mask is the key xored with one of seven bytes chosen by position mod 7.
      val opByte = when (xi % 7) {
        0 -> 53
        1 -> 45
        2 -> 10
        3 -> 94
        4 -> 96
        5 -> 92
        else -> 54
      }
      chars[xi] = (chars[xi].code xor (key xor opByte)).toChar()
      xi++
    }
    return String(chars).intern()
  }
}
