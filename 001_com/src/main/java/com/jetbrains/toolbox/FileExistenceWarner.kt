/*
 * Warns about a file for a named entry. An excluded name is skipped. When a decoded key in the
 * settings maps to the excluded value, it logs a message, then logs again if the path stored under
 * another decoded key exists on disk. The decoded strings live in the companion and are built once
 * for all instances.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class FileExistenceWarner(
  private val excludedName: String,
  private val excludedValue: String,
) : (String, Map<String, String>) -> Unit {
  override fun invoke(
    name: String,
    settings: Map<String, String>,
  ) {
    warnIfFileExists(name, settings)
  }

  fun warnIfFileExists(name: String, settings: Map<String, String>) {
    // The excluded name returns before any map lookup.
    if (name == excludedName)
      return
    // A missing key gives null, which never equals the non-null excludedValue, so nothing is
    // logged.
    if (settings[strings[0]] == excludedValue) {
      Logger.b("${strings[1]}$excludedValue${strings[3]}$name")
      val path = settings[strings[2]]
      // A null path is swapped for an empty string, because File would reject null.
      if (File(path ?: "").exists())
        Logger.c("${strings[7]}$path${strings[5]}")
    }
  }

  private companion object {
    // Each blob holds encrypted chunks; the first chunk has a fixed length, every later one is preceded by its length as a char
    private val strings = run {
      val decoded = arrayOfNulls<String>(8)
      var count = 0
      // Two blobs with different first lengths and keys together fill all 8 slots.
      for ((blob, firstLength, key) in listOf(Triple("", 14, 103), Triple("", 18, 18))) {
        var length = firstLength
        var index = -1
        while (true) {
          index++
          decoded[count++] = xorDecode(key, toXorChars(blob.substring(index, index + length)))
          index += length
          if (index >= blob.length) break
          length = blob[index].code
        }
      }
      decoded.requireNoNulls()
    }

    private fun toXorChars(s: String): CharArray {
      val chars = s.toCharArray()
      // One-char chunks get an extra xor with 31.
      if (chars.size < 2) chars[0] = (chars[0].toInt() xor 31).toChar()
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val y = when (i % 7) {
          1 -> 64
          2 -> 82
          3 -> 53
          4 -> 47
          5 -> 37
          0 -> 34
          else -> 31
        }
        // e.g. key 103 and i = 0 give mask 34, so each such char is xored with 103 xor 34 = 69.
        chars[i] = (chars[i].toInt() xor (key xor y)).toChar()
      }
      return String(chars).intern()
    }
  }
}
