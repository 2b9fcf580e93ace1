/*
 * Handles a folder and its attribute map. Unless the folder equals skipPath, it checks the owner
 * attribute against ownerId, logs the match, and logs again when the file named by the path
 * attribute exists. Attribute names and log text come from a string table built once in the
 * companion.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

internal class FileExistsLogger(
  private val skipPath: String,
  private val ownerId: String
) : (String, Map<String, String>) -> Unit {
  override fun invoke(folder: String, attrs: Map<String, String>) {
    logMissingFile(folder, attrs)
  }

  fun logMissingFile(folder: String, attrs: Map<String, String>) {
    if (folder == skipPath) return

    val entryOwner = attrs[strings[2]]

    if (entryOwner == ownerId) {
      Logger.b("${strings[0]}$ownerId${strings[7]}$folder")

      // A missing path attribute falls back to an empty path instead of skipping the existence
      // check.
      val entryPath = attrs[strings[1]] ?: ""

      if (File(entryPath).exists()) {
        Logger.c("${strings[6]}$entryPath${strings[3]}")
      }
    }
  }

  companion object {
    // Obfuscated string table: length-prefixed segments of two sources, each decoded with its own key.
    private val strings: Array<String> = run {
      val table = Array(8) { "" }
      var count = 0
      var data = ""
      var key = 44
      var segmentLength = 33
      var pos = 0
      var lastPass = false
      // Reads two sources in turn, each with its own key and first segment length; when the first
      // runs out, the state resets once for the second, and the loop ends when the second runs
      // out.
      while (true) {
        table[count++] = decode(key, toChars(data.substring(pos, pos + segmentLength)))
        pos += segmentLength
        if (pos < data.length) {
          segmentLength = data[pos].code
          pos++
        } else if (lastPass) {
          break
        } else {
          data = ""
          key = 110
          segmentLength = 10
          pos = 0
          lastPass = true
        }
      }
      table
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x68).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 16
          1 -> 11
          2 -> 19
          3 -> 84
          4 -> 57
          5 -> 117
          else -> 104
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
